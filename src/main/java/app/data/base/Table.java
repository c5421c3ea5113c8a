/*
 * Holds a list of small integer codes that can be loaded from and saved to a byte array; a
 * subclass supplies the singleton through the shared static instance field. readFrom replaces
 * codes entirely, and toBytes writes them back.
 */
package app.data.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ralrarex.android.util.DataIO;

public class Table
{
	protected static Table instance;

	private Entry[] children;
	private int[] codes;
	protected Entry[] entries;

	protected Table()
	{
		children = new Entry[0];
		codes = new int[0];
		entries = new Entry[0];
	}

	public final void readFrom(byte[] data) throws IOException
	{
		ByteArrayInputStream in = null;

		try
		{
			in = new ByteArrayInputStream(data);
			// The layout is a short count followed by one byte per code, so three codes take the
			// short plus 3 bytes; toBytes writes the same layout.
			codes = new int[DataIO.readShort(in)];
			for (int i = 0; i < codes.length; i++)
				codes[i] = DataIO.readByte(in);
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	public final byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream out = null;

		try
		{
			out = new ByteArrayOutputStream();
			DataIO.writeShort(out, (short) codes.length);
			for (int i = 0; i < codes.length; i++)
				out.write((byte) codes[i]);
			return out.toByteArray();
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}
}
