/*
 * Copies each file bundled under the APK's "inject" asset folder into an "assets" folder in the
 * app's private files directory, overwriting files of the same name. MainActivity runs it on a
 * background thread at startup. Per-file IO errors are caught inside copyAssetToDir, so one failed
 * file does not stop the others. A failure to list the folder ends the whole copy.
 */
package com.evtenex.universal;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalAssetManager {
  private Context context;

  public LocalAssetManager(Context ctx) {
    this.context = ctx;
  }

  public void copyAssetsToDocumentDir() {
    AssetManager assetManager = context.getAssets();

    File targetDir = createFilesSubDirIfNotExists("assets");

    try {
      for (String asset : assetManager.list("inject")) {
        String assetPath = "inject" + File.separator + asset;
        copyAssetToDir(assetPath, targetDir);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * mkdir creates only the last path level, so this relies on getFilesDir, which creates the files
   * directory when needed.
   */
  public File createFilesSubDirIfNotExists(String dirName) {
    File filesDir = context.getFilesDir();

    File dir = new File(filesDir + File.separator + dirName);
    if (!dir.exists()) {
      dir.mkdir();
    }

    return dir;
  }

  public void copyAssetToDir(String assetPath, File targetDir) {
    AssetManager assetManager = context.getAssets();

    // The target name is the last separator-delimited segment, e.g. "inject/app.js" gives
    // "app.js", so any nested folders are flattened into targetDir.
    String[] assetPathParts = assetPath.split(File.separator);
    String assetName = assetPathParts[assetPathParts.length - 1];

    try {
      InputStream in = assetManager.open(assetPath);
      byte[] buffer = new byte[in.available()];

      File outFile = new File(targetDir + File.separator + assetName);
      FileOutputStream out = new FileOutputStream(outFile);

      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }

      out.close();
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
