// Stand-in for the engine's runtime: a reader over an object's editor data, little-endian.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CBinaryFile
{
	private final ByteBuffer data;

	public CBinaryFile(byte[] data)
	{
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return data.getShort();
	}

	// A string of a fixed size in bytes, ending at its first zero.
	public String readString(int size)
	{
		byte[] bytes = new byte[size];
		data.get(bytes);
		String s = new String(bytes, StandardCharsets.ISO_8859_1);
		return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
	}
}
