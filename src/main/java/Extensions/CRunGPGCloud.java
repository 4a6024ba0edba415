/*
 * Links the runtime's extension object to Google Play Games saved-game snapshots, letting actions
 * list, load, save and delete snapshots or open the platform's picker screen. Each network step
 * runs off the UI thread in an AsyncTask or a ResultCallback. Each outcome ends in nError and
 * Error being set and an event being pushed: read, saved, loaded, deleted, launch closed or error.
 * When opening finds a conflict, processSnapshotOpenResult starts SelectSnapshotActivity. Its
 * answer comes back through onActivityResult, which has resolveSnapshotConflict merge the choice
 * and then re-enters the plain load or save path. currentSaveName, SaveData, snapValues and
 * mLoadingDialog are shared by all these paths, and every action is skipped unless the client
 * exists and is connected.
 */
package Extensions;

import Actions.CActExtension;

import Banks.CImage;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;
import Runtime.SurfaceView;

import Services.CBinaryFile;
import Services.CServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;

import com.clickteam.special.SelectSnapshotActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

public class CRunGPGCloud extends CRunExtension
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
	 * which screen returned and whether a resolved conflict should end in a load or a save.
	 */
	private static final int RC_LIST_SAVED_GAMES = 9002;
	private static final int RC_SELECT_SNAPSHOT = 9003;
	private static final int RC_SAVE_SNAPSHOT = 9004;
	private static final int RC_LOAD_SNAPSHOT = 9005;
	/**
	 * Created lazily by loadFromSnapshot and readSnapshots and set back to null once dismissed, so
	 * the next operation builds a fresh dialog with its own message.
	 */
	ProgressDialog mLoadingDialog = null;
	/**
	 * Text written by the save path, replaced by each successful load, and returned as-is by
	 * expSnapshot.
	 */
	private String SaveData;
	private String imageType;
	/**
	 * Unique snapshot name used wherever a snapshot is opened by name. Actions, the picker screens
	 * and the new-save branch set it, and a successful delete clears it.
	 */
	private String currentSaveName;
	private String description;	
	/**
	 * Played time in milliseconds; actSaveGame multiplies its seconds parameter by 1000.
	 */
	private long timePlayed;	
	/**
	 * Together with nError, holds the last outcome: 0 and "" after success, or one of the codes
	 * 1001 to 1011 with a message after a failure.
	 */
	private String Error;
	private int nError;
	/**
	 * Remembers which screen last returned so continueRunObject can push the close event once; it
	 * is reset to 0 after each resume.
	 */
	private int resultActCode;
	/**
	 * Count from the last successful listing, kept unchanged when a later listing fails.
	 */
	private int SnapQty;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Keyed by positions 0 to n-1 from the last listing, so a size check is enough to know an
	 * index exists.
	 */
	private SparseArray<SnapValue> snapValues; 
	/**
	 * True only while this object has cleared bit 0x400 of hdr2Options, so RestoreAutoEnd never
	 * sets a bit that SuspendAutoEnd did not clear.
	 */
	private boolean appEndOn = false;
	int signin_other_error = MMFRuntime.inst.getStringResourceByName("signin_other_error");
	
	/**
	 * Raises the runtime's GPGCloud flag and allocates the single CValue that every expression
	 * reuses.
	 */
	public CRunGPGCloud()
	{
		MMFRuntime.GPGCloud = true;
		expRet = new CValue();
	}
	
	
	/**
	 * Looks up a client class by name and calls its static no-argument getInstance through
	 * reflection. Any exception prints a stack trace and yields null, and every action then does
	 * nothing.
	 */
	GoogleApiClient instanceGoogleApiClient()
	{
		try 
		{
			Class	clientClass = Class.forName("com.clickteam.special.CTGoogleApiClient");
			
			if ( clientClass != null )
			{
				Method getInstance = clientClass.getDeclaredMethod("getInstance", (Class<?>[])null);
				
				return (GoogleApiClient)getInstance.invoke(null, (Object[])null);
			}
		}
		catch (Exception e) 
		{ 
			e.printStackTrace();
		} 
		
		return null;
	}
		
	/**
	 * Undoes SuspendAutoEnd by setting bit 0x400 again and dropping the marker, so a second call
	 * has no effect.
	 */
	private void RestoreAutoEnd()
	{
		if(appEndOn)
		{
			appEndOn = false;
			MMFRuntime.inst.app.hdr2Options |= 0x400;
		}
	}
	/**
	 * Clears bit 0x400 only when an app exists and the bit is set, and records that in appEndOn.
	 * Calling it twice before RestoreAutoEnd does nothing more.
	 */
	private void SuspendAutoEnd() 
	{
		if(!appEndOn)
		{
			if(MMFRuntime.inst.app != null)
			{
				if((MMFRuntime.inst.app.hdr2Options & 0x400) != 0) 
				{
					appEndOn = true;
					MMFRuntime.inst.app.hdr2Options &= ~0x400;
				}
			}
		}
	}
	

	// Creation
	// --------------------------------------------------
	public int getNumberOfConditions()
	{
		return CND_LAST;
	}
	
	short ImagesNumbers;
	public short[] IconImages;
	
	/**
	 * Reads the stored properties in order: five shorts and a 21-character string are skipped,
	 * then an image count and that many image handles. The handles are loaded into the object's
	 * image list so getScreenImage can later pick a cover image by index.
	 */
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		file.readShort();
		file.readShort();
		file.readShort();
		file.readShort();
		file.readShort();
		file.readString(21);
		
		ImagesNumbers = file.readShort();
		IconImages = new short[ImagesNumbers];
		
		// With a count of 0 the array stays empty, no images are loaded, and every numeric
		// cover-image choice in getScreenImage gives no cover.
		if(ImagesNumbers > 0) 
		{
			for (int i=0; i<ImagesNumbers; ++i) 
			{
				IconImages[i] = file.readShort();
				
			}
			ho.loadImageList(IconImages);
		}		
		
		// The client is looked up once here; every later action checks this same reference for
		// null and connection.
		mGoogleApiClient= instanceGoogleApiClient();
		Error = "";
		nError = 0;
		snapValues = new SparseArray<SnapValue>();
		
		return false;
	}
	
	public void destroyRunObject(boolean bFast)
	{
		// Only the cached listing is released; requests still in flight keep running and may push
		// events afterwards.
		snapValues.clear();
	}
		
	public int handleRunObject()
	{
		// Asks for a display refresh every frame; no per-frame work is done here.
		return CRunExtension.REFLAG_DISPLAY;
	}

	public void pauseRunObject() 
	{
	
	}
	
	/**
	 * Runs when the runtime resumes after an external screen. Only a return from the list screen
	 * pushes the launch-closed event, and the reset stops a later resume from repeating it.
	 */
	public void continueRunObject() 
	{
		if(resultActCode == RC_LIST_SAVED_GAMES)
			ho.pushEvent(CNDLAUNCHCLOSED, 0);
		resultActCode = 0;
	}
	
	
	/**
	 * Handles the four screen results plus the calls that resolveSnapshotConflict fakes with a
	 * built intent. The list and picker paths load or create a save, while RC_LOAD_SNAPSHOT and
	 * RC_SAVE_SNAPSHOT either finish directly or resolve a conflict first.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == RC_LIST_SAVED_GAMES)
		{
			if(intent != null)
			{
	            if (intent.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA))
	            {
	                // Load a snapshot.
	                SnapshotMetadata snapshotMetadata =
	                        intent.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
	                // Storing the name lets loadFromSnapshot pass its empty-name check.
	                currentSaveName = snapshotMetadata.getUniqueName();
	                
	                // Passing empty text makes loadFromSnapshot show the default loading message.
	                loadFromSnapshot(snapshotMetadata, "");
	            }
	            else if (intent.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW))
	            {
	                // Create a new snapshot named with a unique string
	                String unique = new BigInteger(281, new Random()).toString(13);
	                currentSaveName = "snapshotTemp-" + unique;
	                saveSnapshot(null);
	            }
			}
			// Set even when the intent is null because the user backed out, so continueRunObject
			// still reports the close.
			resultActCode = RC_LIST_SAVED_GAMES;
		}
		else if (requestCode == RC_SELECT_SNAPSHOT) 
		{
	        // Load a snapshot.
	        Log.Log("Selected a snapshot!");
	        
	        // Check to see if the user selected a snapshot.
	        if (resultCode == Activity.RESULT_OK) 
	        {
	        	// The "snapshotmeta" key is the one SelectSnapshotActivity results and
	        	// resolveSnapshotConflict both fill.
	        	if (intent != null && intent.hasExtra("snapshotmeta"))
	        	{
	                SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("snapshotmeta");
	                currentSaveName = snapshotMetadata.getUniqueName();
	                
	                Log.Log("ok - loading " + currentSaveName);
	                loadFromSnapshot(snapshotMetadata, "");
	            }
	        	else
	        	{
	        		Log.Log("Expected snapshot metadata but found none.");
	        	}
	        }
		}
		else if(requestCode == RC_LOAD_SNAPSHOT)
		{
			Log.Log("Loading a snapshot resultCode = " + resultCode);
            if(resultCode == Activity.RESULT_OK && intent != null)
			{
    			if(intent.hasExtra("snapshotmeta"))
    			{
    				// A conflict id means the chosen version came from a conflict and must be
    				// resolved before loading; its absence means a plain load.
    				String conflictId = intent.getStringExtra("conflictId");
	            	// MAX_SNAPSHOT_RESOLVE_RETRIES is used when the selection activity returned no count.
	            	int retryCount = intent.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);	                
    				SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("snapshotmeta");
	                if(conflictId == null)
	                {                	
	                	loadFromSnapshot(snapshotMetadata, "");
	                }
	                else
	                {
	            		Log.Log("resolving " + snapshotMetadata);
	            		// The same request code is passed on so the resolved result ends in a
	            		// load, not a save.
	            		resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
	                }    				
    			}
			}
            // continueRunObject reacts only to RC_LIST_SAVED_GAMES, so storing this code keeps the
            // close event from firing after a load screen.
            resultActCode = RC_LOAD_SNAPSHOT;
		}
		else if(requestCode == RC_SAVE_SNAPSHOT)
		{
			if(resultCode == Activity.RESULT_OK && intent != null)
			{
    			if(intent.hasExtra("snapshotmeta"))
    			{
    				String conflictId = intent.getStringExtra("conflictId");
	            	int retryCount = intent.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
    				SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("snapshotmeta");
	                if(conflictId == null)
	                {                	
	                	// Without a conflict id the pending SaveData is written into the chosen
	                	// snapshot, which is opened by its metadata.
	                	saveSnapshot(snapshotMetadata);
	                }
	                else
	                {
	            		Log.Log("resolving " + snapshotMetadata);
	            		resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
	                }    			
    			}
			}
		}
		// Runs after every result, including the faked ones from resolveSnapshotConflict; it is
		// harmless when SuspendAutoEnd never cleared the bit.
		RestoreAutoEnd();
	}

	
	// Conditions
	// -------------------------------------------------
	public static final int CNDREAD = 0;
	/**
	 * Every condition handler below returns true, so these numbers act as triggers for the events
	 * pushed under the same numbers.
	 */
	public static final int CNDSAVED = 1;
	public static final int CNDLOADED = 2;
	public static final int CNDDELETED = 3;
	public static final int CNDLAUNCHCLOSED = 4;
	public static final int CNDERROR = 5;
	/**
	 * Returned by getNumberOfConditions as the number of conditions.
	 */
	public static final int CND_LAST = 6;

	/**
	 * Maps a condition number to its handler; an unknown number is false.
	 */
	public boolean condition(int num, CCndExtension cnd)
	{
		boolean ret;
		
		switch(num)
		{
			case CNDREAD:
				ret = cndRead(cnd);
				break;
			case CNDSAVED:
				ret = cndSaved(cnd);
				break;
			case CNDLOADED:
				ret = cndLoaded(cnd);
				break;
			case CNDDELETED:
				ret = cndDeleted(cnd);
				break;
			case CNDLAUNCHCLOSED:
				ret = cndLaunchClosed(cnd);
				break;
			case CNDERROR:
				ret = cndError(cnd);
				break;
			default:
				ret= false;
		}
		return ret;
	}

	// Actions
	// -------------------------------------------------
	public static final int ACTREADGAME = 0;
	public static final int ACTLOADGAME = 1;  
	public static final int ACTSAVEGAME = 2;
	public static final int ACTDELETEGAME = 3;
	public static final int ACTDISPLAYUI = 4;

	/**
	 * Maps an action number to its handler; an unknown number is ignored.
	 */
	public void action(int num, CActExtension act)
	{
		switch(num)
		{
			case ACTREADGAME:
				actReadGame(act);
				break;
			case ACTLOADGAME:
				actLoadGame(act);
				break;
			case ACTSAVEGAME:
				actSaveGame(act);
				break;
			case ACTDELETEGAME:
				actDeleteGame(act);
				break;
			case ACTDISPLAYUI:
				actDisplayUI(act);
				break;
		}
		
	}
	
	
	// Expressions
	// --------------------------------------------
	public static final int EXPERROR = 0;
	public static final int EXPERRORSTR = 1;
	public static final int EXPREADSNAPSHOTQTY = 2;
	public static final int EXPSNAPSHOTFILE = 3;
	public static final int EXPSNAPSHOTTITLE = 4;
	public static final int EXPSNAPSHOTDESC = 5;
	public static final int EXPSNAPSHOTICON = 6;
	public static final int EXPSNAPSHOTPLAYER = 7;
	public static final int EXPSNAPSHOTPLAYT = 8;
	public static final int EXPSNAPSHOTLTIME = 9;
	public static final int EXPSNAPSHOT = 10;
			
	/**
	 * Maps an expression number to its handler; an unknown number returns null instead of a value.
	 */
	public CValue expression(int num) 
	{
		CValue ret;
		
		switch(num)
		{
			case EXPERROR:
				ret = expError();
				break;
			case EXPERRORSTR:
				ret = expErrorStr();
				break;
			case EXPREADSNAPSHOTQTY:
				ret = expReadSnapshotQty();
				break;
			case EXPSNAPSHOTFILE:
				ret = expSnapshotFile();
				break;
			case EXPSNAPSHOTTITLE:
				ret = expSnapshotTitle();
				break;
			case EXPSNAPSHOTDESC:
				ret = expSnapshotDesc();
				break;
			case EXPSNAPSHOTICON:
				ret = expSnapshotIcon();
				break;
			case EXPSNAPSHOTPLAYER:
				ret = expSnapshotPlayer();
				break;
			case EXPSNAPSHOTPLAYT:
				ret = expSnapshotPlayedTime();
				break;
			case EXPSNAPSHOTLTIME:
				ret = expSnapshotLastModify();
				break;
			case EXPSNAPSHOT:
				ret = expSnapshot();
				break;
			default :
				ret = null;
		}
		return ret;
	}
	
	/**
	 * One row of the last listing, filled in readSnapshots; the two long fields are returned as
	 * decimal strings by their expressions.
	 */
	class SnapValue
	{
		public String FileName;
		public String Title;
		public String Description;
		public String Player;
		public String Icon;
		public long LastModify;
		public long PlayedTime;
	}
	

	// Conditions
	// -------------------------------------------

	private boolean cndRead(CCndExtension cnd)
	{
		return true;
	}
	
	private boolean cndSaved(CCndExtension cnd)
	{
		return true;
	}

	private boolean cndLoaded(CCndExtension cnd)
	{
		return true;
	}
	
	private boolean cndDeleted(CCndExtension cnd)
	{
		return true;
	}
	
	private boolean cndLaunchClosed(CCndExtension cnd)
	{
		return true;
	}

	private boolean cndError(CCndExtension cnd)
	{
		return true;
	}
	
	
	// Actions
	// --------------------------------------------
	
	private void actReadGame(CActExtension act)	
	{
		// When not connected nothing happens and no error event is pushed.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected() )
		{
	        readSnapshots();
		}
	}
	
	private void actLoadGame(CActExtension act)	
	{
		String Title;
		
		// The name is stored even when the client is not connected, so a later save or load uses
		// it.
		currentSaveName = act.getParamExpString(rh, 0);
		Title = act.getParamExpString(rh, 1);
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected() )
		{
			// Null metadata makes loadFromSnapshot open by currentSaveName with creation allowed.
			loadFromSnapshot(null, Title);
		}
	}
	
	private void actSaveGame(CActExtension act)	
	{
		currentSaveName = act.getParamExpString(rh, 0);
		description = act.getParamExpString(rh, 1);			
		// Converts seconds to milliseconds; for example, 90 becomes 90000.
		timePlayed = (act.getParamExpression(rh, 2) * 1000);	
		// Lower-casing makes getScreenImage's checks for "screenshot" and "none" ignore case.
		imageType = act.getParamExpString(rh, 3).toLowerCase();
		// SaveData is replaced before the save starts, so expSnapshot returns the new text even if
		// the save later fails.
		SaveData = act.getParamExpString(rh, 4);
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected() )
		{
	        saveSnapshot(null);
		}
	}
	
	private void actDeleteGame(CActExtension act)	
	{
		String snapshotName = act.getParamExpString(rh, 0);
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected() )
		{
	        deleteSnapshot(snapshotName);
		}
	}

	/**
	 * Opens the picker with the given title, with adding and deleting disabled, and only when
	 * connected.
	 */
	private void actDisplayUI(CActExtension act)	
	{
		String Title;
		
		Title = act.getParamExpString(rh, 0);
		if(mGoogleApiClient != null )
		{
			if( mGoogleApiClient.isConnected() )
			{
				// The flag is cleared only when the screen is shown. It is set back in
				// onActivityResult.
				SuspendAutoEnd();
				showSnapshots(Title, false, false);
			}
		}
	}
	
	
	// Expressions
	// --------------------------------------------
	
	private CValue expRet;
	
	/**
	 * Each expression writes into the shared expRet, so a returned value is valid only until the
	 * next expression call.
	 */
	private CValue expError()
	{
		expRet.forceInt(nError);
		return expRet;
	}

	private CValue expErrorStr()
	{
		expRet.forceString(Error);
		return expRet;
	}
	
	private CValue expReadSnapshotQty()
	{
		expRet.forceInt(SnapQty);
		return expRet;
	}
	
	/**
	 * Returns a field of a listed snapshot at a zero-based index. A negative or too-large index,
	 * or a null field, gives "".
	 */
	private CValue expSnapshotFile()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			// Keys run from 0 to size-1 with no gaps, so this check proves get returns a row; with
			// 3 rows, index 3 fails it and gives "".
			if (snapValues.size() > param0)
			{
				res = snapValues.get(param0).FileName;
				if (res != null)
					expRet.forceString(res);
			}
		}
		return expRet;
	}
	
	private CValue expSnapshotTitle()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			if (snapValues.size() > param0)
			{
				res = snapValues.get(param0).Title;
				if (res != null)
					expRet.forceString(res);
			}
		}
		return expRet;
	}
	
	private CValue expSnapshotDesc()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			if (snapValues.size() > param0)
			{
				res = snapValues.get(param0).Description;
				if (res != null)
					expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expSnapshotIcon()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			if (snapValues.size() > param0)
			{
				res = snapValues.get(param0).Icon;
				if (res != null)
					expRet.forceString(res);
			}
		}		
		return expRet;
	}

	private CValue expSnapshotPlayer()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			if (snapValues.size() > param0)
			{
				res = snapValues.get(param0).Player;
				if (res != null)
					expRet.forceString(res);
			}
		}		
		return expRet;
	}
	
	private CValue expSnapshotPlayedTime()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			if (snapValues.size() > param0)
			{
				// Played time in milliseconds as text; for example, 90000 becomes "90000".
				res = String.valueOf(snapValues.get(param0).PlayedTime);
				
				if(res != null)
					expRet.forceString(res);
			}
		}
		return expRet;
	}

	private CValue expSnapshotLastModify()
	{
		String res;
		
		expRet.forceString("");
		
		int param0 = ho.getExpParam().getInt();
			
		if (param0 >= 0)
		{
			if (snapValues.size() > param0)
			{
				// Last-modified timestamp in milliseconds since the epoch, as text.
				res = String.valueOf(snapValues.get(param0).LastModify);
				
				if(res != null)
					expRet.forceString(res);
			}
		}
		return expRet;
	}

	/**
	 * Returns the last loaded or last queued save text, or "" before either has happened.
	 */
	private CValue expSnapshot()
	{
		expRet.forceString("");
			
		if (SaveData != null)
		{
			expRet.forceString(SaveData);
		}
		return expRet;
	}
	
	// Functions Google
	// --------------------------------------------	
	
    void showSnapshots(final String title ,final boolean allowAdd,final  boolean allowDelete) 
    {
		// Shows the platform picker with at most five saves; the choice returns to
		// onActivityResult under RC_LIST_SAVED_GAMES.
		if(mGoogleApiClient != null )
		{
			if( mGoogleApiClient.isConnected() )
			{
        	int maxNumberOfSavedGamesToShow = 5;

        	Intent snapshotIntent = Games.Snapshots.getSelectSnapshotIntent(mGoogleApiClient,
			                        title, allowAdd, allowDelete, maxNumberOfSavedGamesToShow);

        	MMFRuntime.inst.startActivityForResult(snapshotIntent, RC_LIST_SAVED_GAMES);

			}
		}

    }

    
    /**
     * Opens the named snapshot without creating it, then deletes it by its metadata in a second
     * chained callback. A null or empty name does nothing and pushes no event.
     */
    void deleteSnapshot(final String snapshotName) 
    {
    	PendingResult<Snapshots.OpenSnapshotResult> openPendingResult = null;
        if(snapshotName != null  && snapshotName.length() != 0)
        {
        	openPendingResult = Games.Snapshots.open(mGoogleApiClient, snapshotName, false);
        	openPendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>()
	        {
	            @Override
	            public void onResult(Snapshots.OpenSnapshotResult open)
	            {
	            	// Failing to open reports error 1010 directly from this callback, and no
	            	// delete is attempted.
	            	if (!open.getStatus().isSuccess())
	            	{
                	    nError = 1010;
                	    Error = "Could not open Snapshot for delete.";
                        ho.pushEvent(CNDERROR, 0);
                	    Log.Log("Could not open Snapshot for delete.");
	            	}
	            	else 
	            	{ 
	            		Games.Snapshots.delete(mGoogleApiClient, open.getSnapshot().getMetadata()).
		                setResultCallback(new ResultCallback<Snapshots.DeleteSnapshotResult>() 
		                {
		                    @Override
		                    public void onResult(final Snapshots.DeleteSnapshotResult delete)
		                    {
		                    	// The delete result is handled on the UI thread. Success clears
		                    	// the cached listing and currentSaveName, so listing expressions
		                    	// return "" until the next read.
		                    	MMFRuntime.inst.runOnUiThread(new Runnable() 
		                		{
		                			@Override
		                			public void run() 
		                			{
										if (!delete.getStatus().isSuccess())
										{
											nError = 1011;
											Error = "Delete Snapshot failed";
											ho.pushEvent(CNDERROR, 0);
											Log.Log("Failed to delete Snapshot.");
										}
										else
										{
											nError = 0;
											Error = "";
											currentSaveName = null;
											snapValues.clear();
											ho.pushEvent(CNDDELETED, 0);
										}
		                			}
		                		});
		                    }
		                });
	            	}
	            }
	        });

        }
	
    }
  
    void loadFromSnapshot(final SnapshotMetadata snapshotMetadata, final String loadText)
    {
    	
    	// Without a name the method returns silently: no dialog and no event.
    	if(currentSaveName == null || currentSaveName.length() == 0) return;
    	        
        // Display a progress dialog
        if (mLoadingDialog == null) 
        {
            mLoadingDialog = new ProgressDialog(MMFRuntime.inst);
            String message = loadText;
            if(message.contentEquals(""))
            	message = MMFRuntime.inst.getString(MMFRuntime.inst.getStringResourceByName("loading_from_cloud"));
            mLoadingDialog.setMessage(message );
        }

        mLoadingDialog.show();

        // Process the result of the open() call.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() 
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
        		Snapshot loadedSnapshot = null; 
        		Snapshots.OpenSnapshotResult openResult = null;
        		int mStatus = -1;
        		
        		// load from meta data if available. Otherwise load from name
        		if (snapshotMetadata == null || snapshotMetadata.getUniqueName() == null)
        		{
        		    Log.Log("Opening snapshot by name: " + currentSaveName);
        		    // Opening by name allows creation, so an unknown name gives a new, empty
        		    // snapshot instead of a not-found status.
        		    openResult = Games.Snapshots.open(
        		            mGoogleApiClient, currentSaveName, true).await();
        		}
        		else
        		{
        		    Log.Log("Opening snapshot by metadata: "
        		            + snapshotMetadata);
        		    openResult = Games.Snapshots.open(mGoogleApiClient,
        		            snapshotMetadata).await();
        		}
        		
        		// The await calls block, which is why opening and reading run in doInBackground.
        		mStatus = openResult.getStatus().getStatusCode();
        		
        		if (mStatus == GamesStatusCodes.STATUS_OK) {
        		    loadedSnapshot = openResult.getSnapshot();
        		}
        		else if (mStatus == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
        		    // The conflict is handed to the selection activity with RC_LOAD_SNAPSHOT
        		    loadedSnapshot = processSnapshotOpenResult(RC_LOAD_SNAPSHOT, openResult, 0);
        		    if (loadedSnapshot != null) 
        		    {
        		  	mStatus = GamesStatusCodes.STATUS_OK;
        		    }
        		    else
        		    {
        		  	Log.Log("Conflict was not resolved automatically");
        		    }
        		}
        		else
        		{
        		    Log.Log("Error while loading: " + mStatus);
        		}
        		
        		if(loadedSnapshot != null)
        		{
    	    		try 
    	    		{
    	    			// Contents are decoded as UTF-8. A read failure leaves SaveData as it was
    	    			// and reports the contents unavailable.
    	    			SaveData = new String(loadedSnapshot.getSnapshotContents().readFully(), "UTF-8");
    	    		}
    	    		catch (IOException e) 
    	    		{
    	    			mStatus = GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE;
    	    			Log.Log("Error while reading snapshot contents: " + e.getMessage());
    	    		}
    	    		// Closes the snapshot without writing anything back, whether or not the read
    	    		// succeeded.
    	    		Games.Snapshots.discardAndClose(mGoogleApiClient, loadedSnapshot);
        		}
        		return mStatus;
            }
     
            @Override
            protected void onPostExecute(Integer result) 
    	  	{
            	Log.Log("Snapshot loaded: " + result);
            	// The status reaches the Runnable through the finalStatus field and is set back to
            	// -1 once handled.
            	finalStatus = result;
    	  		MMFRuntime.inst.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
	    		 		// Maps the status to an outcome: not found is 1001, contents unavailable
	    		 		// 1002, folder unavailable 1003, success pushes the loaded event, and
	    		 		// anything else, such as an unresolved conflict, is 1004.
	    		 		if (finalStatus == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) 
	    		 		{
	    		 			nError = 1001;
	    		 			Error = "Snapshot not found";
	                  ho.pushEvent(CNDERROR, 0);
	    		 			Log.Log("Error: Snapshot not found");
	    		 		}
	    		 		else if (finalStatus == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) 
	    		 		{
	    		 			nError = 1002;
	    		 			Error = "Snapshot contents unavailable";
	                  ho.pushEvent(CNDERROR, 0);
	    		 			Log.Log("Error: Snapshot contents unavailable");
	    		 		}
	    		 		else if (finalStatus == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) 
	    		 		{
	    		 			nError = 1003;
	    		 			Error = "Snapshot folder unavailable";
	                  ho.pushEvent(CNDERROR, 0);
	    		 			Log.Log("Error: Snapshot folder unavailable");
	    		 		}
	    		 		else if (finalStatus == GamesStatusCodes.STATUS_OK)
	    		 		{
	    		 			nError = 0;
    			 			Error = ""; 
    			 			ho.pushEvent(CNDLOADED, 0);
	    		 		}
	    		 		else
	    		 		{
	    		 			nError = 1004;
	    		 			Error = "Snapshot error opening";
	    		 			ho.pushEvent(CNDERROR, 0);
	    		 		}
	    		 		finalStatus = -1; 
	    		 		// The dialog is dismissed and set to null together, so the next operation
	    		 		// builds a new one with its own message.
	    		 		if (mLoadingDialog != null && mLoadingDialog.isShowing())
	    		 		{
	    		 			mLoadingDialog.dismiss();
	    		 			mLoadingDialog = null;    			 			
	    		 		}   		 			
					}
    		 		
    		 	});
            }
        };

        task.execute();
        
	} 
  

	/**
	 * Builds the cover image from imageType: a screenshot, no image, or an icon chosen by index;
	 * each unusable choice returns null.
	 */
	Bitmap getScreenImage()
	{
		
		Bitmap bmp = null;
		Bitmap bmp1 = null;
		Bitmap bmp2 = null;
						
		// The surface bitmap is drawn first and the view's drawing cache over it, both at the
		// origin; the result takes the surface bitmap's size and format.
		if (imageType.contains("screenshot"))
		{
			View mView = MMFRuntime.inst.mainView;
			mView.setDrawingCacheEnabled(true);
			bmp2 = Bitmap.createBitmap(mView.getDrawingCache());
			mView.setDrawingCacheEnabled(false);
			bmp1 = SurfaceView.inst.drawBitmap();
									
			bmp = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

			Canvas canvas = new Canvas(bmp);
			
		  	canvas.drawBitmap(bmp1, 0, 0, null);
		  	canvas.drawBitmap(bmp2, 0, 0, null);
		}	
		else if (imageType.contentEquals("none"))
		{
			bmp = null;
		}
		else if (imageType.length() == 0 || imageType.charAt(0)>='A'|| imageType.charAt(0)<'0' )
		{
			// imageType is lower-cased, so an empty name or any name starting with a letter lands
			// here and gives no cover image.
			bmp = null;
		}
		else
		{
			// A numeric type selects an icon by position; for example, "2" uses the third stored
			// handle when ImagesNumbers is at least 3, and an index of -1 from parsing gives no
			// cover.
			int iconindex = CServices.parseInt(imageType);
			if(IconImages.length>0 && iconindex != -1 && iconindex < ImagesNumbers)
			{
				int[] mImage;
				short imageHandle = -1;			
				
				imageHandle = IconImages[iconindex];
				CImage image = ho.getImageBank().getImageFromHandle(imageHandle);
				if(image == null)
				{
					bmp = null;
				}
				else
				{
					// The raw pixels are copied into a new bitmap row by row, using the image
					// width as the stride.
					mImage = image.getRawPixels();
					if (mImage == null)
					{
						bmp = null;
					}
					else
					{				
						bmp = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getFormat());
						bmp.setPixels(mImage, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
					}			
				}
			}
			else 
			{
				bmp = null;
			}
		}
		return bmp;
	}
	
	/**
	 * Writes SaveData, builds a metadata change with description, played time and an optional
	 * cover image, then commits. The saved or error event comes later from the commit callback,
	 * and the returned text is only a description of the snapshot.
	 */
	private String writeSnapshot(Snapshot snapshot) 
	{
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(SaveData.getBytes());
    
        // Create the change operation
    
        SnapshotMetadataChange metadataChange = null;
        Bitmap finalImage = getScreenImage();
        
        if(finalImage != null)
        {
		
			metadataChange = new SnapshotMetadataChange.Builder()
			        .setCoverImage(finalImage)
			        .setDescription(description)
			        .setPlayedTimeMillis(timePlayed)
			        .build();
        }
        else
        {
        	metadataChange = new SnapshotMetadataChange.Builder()
	             .setDescription(description)
	             .setPlayedTimeMillis(timePlayed)
	             .build();
        }
    
        // Commit the operation
    
        if(metadataChange != null)
        {
        	// This writes the contents and metadata set above and closes the snapshot, so it
        	// cannot be written to again afterwards.
        	// The saved event waits for the commit's result.
        	Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot,metadataChange).setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>()
        	{
        		@Override
        		public void onResult(Snapshots.CommitSnapshotResult commit)
        		{
        			// Success resets the error state and pushes the saved event; any other status
        			// reports 1005.
        			if (commit.getStatus().isSuccess())
        			{
        				nError = 0;
        				Error = "";
        				ho.pushEvent(CNDSAVED, 0);
        			}
        			else
        			{
        				nError = 1005;
        				Error = "Snapshot error committing";
        				ho.pushEvent(CNDERROR, 0);
        			}
        		}
        	});
        	return snapshot.toString();
        }
        else
        	return null;
	}
  
  
	/**
	 * Opens the target in the background, either by currentSaveName with creation allowed or by
	 * metadata chosen in a picker, then processes the result. Normal and contents-unavailable
	 * opens are written; a conflict starts the picker under RC_SAVE_SNAPSHOT.
	 */
	void saveSnapshot(final SnapshotMetadata snapshotMetadata) 
	{   
	  AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() 
	  {
	    @Override
	    protected Snapshots.OpenSnapshotResult doInBackground(Void... voids) 
	    {
			Snapshots.OpenSnapshotResult open = null;
		
			if(snapshotMetadata == null)
			{
			    Log.Log("Calling open with " + currentSaveName);
			    open =  Games.Snapshots.open(mGoogleApiClient, currentSaveName, true).await();
			}
			else
			{
				  Log.Log("Calling open with " + snapshotMetadata);
				  open = Games.Snapshots.open(mGoogleApiClient,snapshotMetadata).await();
			}
			
			return open;
		}
	
	@Override
	   protected void onPostExecute(final Snapshots.OpenSnapshotResult open) 
	   {		
        	// The retry count starts at 0 here and goes up in each pass through the conflict
        	// screens.
        	final Snapshot toWrite = processSnapshotOpenResult(RC_SAVE_SNAPSHOT, open, 0);
      		MMFRuntime.inst.runOnUiThread(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
                	// A null result includes the conflict case, so error 1004 is pushed while the
                	// picker is still open and the save finishes later through onActivityResult.
                	if(toWrite != null)
	            	{
	                	writeSnapshot(toWrite);
	            	}
	            	else
	            	{
	            		nError = 1004;
	            		Error = "Snapshot error opening";
	            		ho.pushEvent(CNDERROR, 0);
	            		Log.Log("Error opening snapshot: " + open.toString());
	            	}
    			}
			});
	   }
    };
    
    task.execute();
}

/**
 * Reopens the version the user chose and passes it to resolveConflict under the given conflict id.
 * The merged result goes through processSnapshotOpenResult again, so a fresh conflict restarts the
 * picker with a higher retry count.
 */
private void resolveSnapshotConflict(final int requestCode, final String conflictId, final int retryCount, final SnapshotMetadata snapshotMetadata) 
{
	Log.Log("Resolving conflict retry count = " + retryCount + " conflictid = " + conflictId);
	AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() 
	{
	    @Override
	    protected Snapshots.OpenSnapshotResult doInBackground(Void... voids) 
	    {
            	     		
       		Snapshots.OpenSnapshotResult snapshotResult;    		
    		// Uses the chosen metadata when it carries a unique name, and otherwise reopens by
    		// currentSaveName.
    		if(snapshotMetadata.getUniqueName() != null )
    		{
    			Log.Log("Opening unique name " + snapshotMetadata.getUniqueName());
    			snapshotResult = Games.Snapshots.open(mGoogleApiClient, snapshotMetadata).await();
    		}
    		else
    		{
    			Log.Log("Opening current save name " + currentSaveName);
    			snapshotResult = Games.Snapshots.open(mGoogleApiClient, currentSaveName, true).await();
    		}
	      	Log.Log("opening from metadata - result is " + snapshotResult.getStatus() + " snapshot is " + snapshotResult.getSnapshot());
	      	return Games.Snapshots.resolveConflict(mGoogleApiClient, conflictId, snapshotResult.getSnapshot()).await();
	    }
	
		  @Override
		  protected void onPostExecute(Snapshots.OpenSnapshotResult openSnapshotResult)
		  {
		  	Snapshot snapshot = processSnapshotOpenResult(requestCode, openSnapshotResult, retryCount);
		  	
		  	Log.Log("resolved snapshot conflict - snapshot is " + snapshot);
		    
             if (snapshot != null) 
             {
        		   // The empty-action intent only carries the frozen metadata to onActivityResult.
        		   Intent mIntent = new Intent("");
                 mIntent.putExtra("snapshotmeta",snapshot.getMetadata().freeze());
                 // The resolved snapshot is closed without writing; the following load or save
                 // opens it again by this metadata.
                 Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                 // The intent holds no conflict id, so onActivityResult takes the plain load or
                 // save path for this request code.
                 onActivityResult(requestCode, Activity.RESULT_OK, mIntent);
             }
		  }
	};
	task.execute();
}

    /**
     * Lists the player's snapshots in the background. On success it rebuilds snapValues and
     * SnapQty and pushes the read event; each failure status is mapped to an error code instead.
     */
    private void readSnapshots() 
    {
        if (mLoadingDialog == null) 
        {
            mLoadingDialog = new ProgressDialog(MMFRuntime.inst);
            int loadingFromCloud=MMFRuntime.inst.getStringResourceByName("loading_from_cloud");

            mLoadingDialog.setMessage(MMFRuntime.inst.getString(loadingFromCloud));
        }

        mLoadingDialog.show();

        AsyncTask<Void, Void, Snapshots.LoadSnapshotsResult> task =
                new AsyncTask<Void, Void, Snapshots.LoadSnapshotsResult>() 
        		{
			            	@Override
			   			 	protected Snapshots.LoadSnapshotsResult  doInBackground(Void... params)
			            	{
			            		Log.Log("Listing snapshots");
			            		// Passing false for forceReload lets the library answer from
			            		// cached data.
			            		return Games.Snapshots.load(mGoogleApiClient, false).await();
			            	}
			
					        @Override
					        protected void onPostExecute(final Snapshots.LoadSnapshotsResult  snapshotResults) 
			 		 		{
					        	MMFRuntime.inst.runOnUiThread(new Runnable() 
							    {
								     @Override
								     public void run() 
								     {
								    	if (mLoadingDialog != null && mLoadingDialog.isShowing()) 
								    	{
								    			mLoadingDialog.dismiss();
								   			 	mLoadingDialog = null;
								
								    	}
								
								    	int myStatus = snapshotResults.getStatus().getStatusCode();
								    	
								    	if(myStatus == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) 
								    	{
								    		nError = 1001;
								    		Error = "Snapshot not found";
								    		ho.pushEvent(CNDERROR, 0);
								    		Log.Log("Error: Snapshot not found");
								    	}
								    	else if (myStatus == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) 
								    	{
								    		nError = 1002;
								    		Error = "Snapshot contents unavailable";
								    		ho.pushEvent(CNDERROR, 0);
								    		Log.Log("Error: Snapshot contents unavailable");
								    	} 
								    	else if (myStatus == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) 
								    	{
								    		nError = 1003;
								    		Error = "Snapshot folder unavailable";
								    		ho.pushEvent(CNDERROR, 0);
								    		Log.Log("Error: Snapshot folder unavailable");
								    	}
								    	else if (myStatus != GamesStatusCodes.STATUS_OK)
								    	{
								    		nError = 1006;
								    		Error = "Snapshot error listing";
								    		ho.pushEvent(CNDERROR, 0);
								    	}
								    	// Every failure returns here, before the cache is touched,
								    	// so the previous listing and SnapQty stay in place.
								    	if (myStatus != GamesStatusCodes.STATUS_OK)
								    		return;
								    	
								    	// Rows are stored at consecutive positions; three
								    	// snapshots become keys 0, 1 and 2, matching the indexes
								    	// the expressions take.
								    	SnapQty = snapshotResults.getSnapshots().getCount();
								    	snapValues.clear();
								    	SnapValue SnapAux;
								    	int i = 0;
								    	for (SnapshotMetadata meta : snapshotResults.getSnapshots())
			                            { 
								    		SnapAux = new SnapValue();
								    		
											SnapAux.FileName = meta.getUniqueName();
											SnapAux.Title = meta.getTitle();
											SnapAux.Description = meta.getDescription();
											SnapAux.Player = meta.getOwner().getDisplayName();
											SnapAux.LastModify = meta.getLastModifiedTimestamp() ;
											SnapAux.PlayedTime = meta.getPlayedTime();
											SnapAux.Icon = meta.getCoverImageUrl();
											
											snapValues.put(i, SnapAux);
											i++;
										}
								    	
								    	nError = 0;
							    		Error = ""; 
							    		ho.pushEvent(CNDREAD, 0);
			                       		
								     }
							    });
					        	
					        // onPostExecute already runs on the UI thread, so runOnUiThread runs
					        // the Runnable at once and the buffer is read before release frees it.
					        snapshotResults.release();
					        } 
        		 
        		};

        	task.execute();
    	}
    
    /*
     * Launch the snapshot selection activity to choose between conflicting snapshots.
     */

    private void selectSnapshotItem(int requestCode,ArrayList<Snapshot> items, String conflictId, int retryCount) 
    {
        // Create a list of metadata.  This is necessary because the
        // snapshot object itself cannot be passed across activities.
        ArrayList<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>(items.size());
        for (Snapshot item : items) 
        {
            list.add(item.getMetadata().freeze());
        }

        // The extra keys match the ones onActivityResult reads back: the chosen metadata, the
        // conflict id and the retry count.
        Intent mIntent = new Intent(MMFRuntime.inst, SelectSnapshotActivity.class);
        mIntent.putParcelableArrayListExtra("snapshotmetaList",list);
        mIntent.putExtra("conflictId", conflictId);
        mIntent.putExtra("retrycount", retryCount);
        
        Log.Log("Starting activity to select snapshot");
        // The request code tells onActivityResult whether the chosen version should end in a load
        // or a save.
        MMFRuntime.inst.startActivityForResult(mIntent, requestCode);
    }
    
   /**
    * Hands the load status from onPostExecute to its Runnable.
    */
   private int finalStatus;
    
   /**
    * Returns the opened snapshot for OK and for contents unavailable. A conflict starts the picker
    * and returns null, as does any other status. The retry count goes up by one before being
    * passed on, so 0 becomes 1.
    */
   Snapshot processSnapshotOpenResult(int requestCode, Snapshots.OpenSnapshotResult result, int retryCount) 
   {
        Snapshot toWrite = null;
                                                               
        retryCount++;
                                                               
        int status = result.getStatus().getStatusCode();
                                                               
        Log.Log("Save Result status: " + status);
                                                               
        if (status == GamesStatusCodes.STATUS_OK) 
        {
            toWrite = result.getSnapshot();
        }
        else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE)
        {
    	    toWrite = result.getSnapshot();
        }
        else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
        {
            Snapshot snapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();
            
            ArrayList<Snapshot> snapshotList = new ArrayList<Snapshot>(2);
            snapshotList.add(snapshot);
            snapshotList.add(conflictSnapshot);                                
                                                                       
            // Let the user choose between the conflicting snapshots.
            selectSnapshotItem(requestCode, snapshotList, result.getConflictId(), retryCount);
            
        }
                                                               
        return toWrite;
   }
    
    /**
     * Used as the retry count when a picker result carries no "retrycount" extra.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

}
