/*
 * Formats bytes as a text dump of 16 bytes per row: a six-digit decimal offset, hex values, then
 * the same bytes decoded as UTF-8 with line breaks turned into spaces.
 */
package com.evtenex.universal.javautils;

import java.io.UnsupportedEncodingException;

public final class HexDumpUtil
{
	public static String formatHexDump( byte[] array, int offset, int length )
	{
		StringBuilder builder = new StringBuilder( );
		int line, c;
		// Positions past the array end print blanks. For example, offset 0 with length 20 gives
		// rows 0 and 16; the second shows four bytes and twelve blank cells.
		for (line = offset; line < offset + length; line += 16 )
		{
			/* byte offset in decimal */
			builder.append( String.format( "%06d:  ", line ));

			/* byte hex values */
			for( c = 0; c < 16; c++ )
			{
				int i = line + c;
				if(i < array.length )
				{
					builder.append( String.format( "%02x ", array[i] ));
				}
				else
				{
					builder.append( "   " );
				}
			}

			/* byte ascii values */
			if (line < array.length)
			{
				int c_max = Math.min( 16, array.length - line );
				builder.append( "  |  " );
				try
				{
					builder.append( new String( array, line, c_max, "UTF-8" ).replaceAll( "\r\n", " " ).replaceAll( "\n", " " ));
				}
				catch( UnsupportedEncodingException e )
				{
					// no need to report nonsense, leave
				}
			}
			builder.append( String.format( "%n" ));
		}

		return builder.toString();
	}	
	
}
