// Stand-in for the engine's runtime: the handle of an extension object. It creates the object from
// its editor data and runs its actions, conditions and expressions as the runtime does.
package Objects;

import Actions.CActExtension;
import Banks.CImageBank;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class CExtension
{
	public final CRunExtension ext;
	// The conditions whose events fired, in order.
	public final ArrayList<Integer> events = new ArrayList<Integer>();
	private final ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

	public CExtension(CRunExtension ext, CRun rh, byte[] editorData)
	{
		this.ext = ext;
		ext.ho = this;
		ext.rh = rh;
		ext.createRunObject(new CBinaryFile(editorData), new CCreateObjectInfo(), 0);
		MMFRuntime.inst.extensions.add(ext);
	}

	// The stand-in's image bank holds every image of the game already.
	public void loadImageList(short[] handles)
	{
	}

	public CImageBank getImageBank()
	{
		return ext.rh.imageBank;
	}

	public void pushEvent(int code, int param)
	{
		if (ext.condition(code, new CCndExtension()))
			events.add(code);
	}

	public void action(int num, Object... params)
	{
		ext.action(num, new CActExtension(params));
	}

	public CValue expression(int num, int... params)
	{
		for (int param : params)
			expParams.add(new CValue(param));
		return ext.expression(num);
	}

	public CValue getExpParam()
	{
		return expParams.poll();
	}
}
