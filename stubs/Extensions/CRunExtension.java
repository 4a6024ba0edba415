// Stand-in for the engine's runtime: the base class of an extension object.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;
import android.content.Intent;

public abstract class CRunExtension
{
	public static final int REFLAG_DISPLAY = 2;
	public CExtension ho;
	public CRun rh;

	public abstract boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version);
	public abstract void continueRunObject();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);
	public abstract boolean condition(int num, CCndExtension cnd);
	public abstract void action(int num, CActExtension act);
	public abstract CValue expression(int num);
}
