/*
 * Keeps an ordered list of per-id upload entries (status code, progress, thumbnail path, message)
 * and changes them only through synchronized mutators. Each mutator updates an entry, then calls
 * autoSave, which writes the whole object to pathFile only when auto-save is on and a path is set,
 * and then tells the optional CallbackChangeListener. pathFile, autoSave and the listener are
 * transient and are not written to a Parcel, so a restored copy needs setPathFile, enableAutoSave
 * and setCallbackChange again.
 */
package jp.quatenex.pick.android.upload;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.util.StoreUtils;

public class UploadState implements Serializable, Parcelable
{
	private static final LogObject LOG = new LogObject("UploadState");

	/**
	 * Nothing is persisted until both setPathFile and enableAutoSave(true) have been called.
	 */
	public UploadState ()
	{
		stateList = new ArrayList<State> ();
		pathFile = null;
		autoSave = false;
		callbackChangeListener = null;
	}
	
	// Parcel
	public UploadState (Parcel source)
	{
		// The stateList field initializer runs before this body, so the parcel's entries are
		// appended to a fresh empty list; path, auto-save flag and listener stay null or false.
		source.readTypedList(stateList, State.CREATOR);
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel (Parcel dest, int flags) 
	{
		// Only the entry list is written; each State writes its fields in the same order its
		// Parcel constructor reads them back.
		dest.writeTypedList(stateList);
	}
		
	public static final Parcelable.Creator<UploadState> CREATOR = new Parcelable.Creator<UploadState> ()
	{
		public UploadState createFromParcel (Parcel source) 
		{
			return new UploadState(source);
		}
		
		public UploadState[] newArray (int size)
		{
			return new UploadState[size];
		}
	};

	/**
	 * 직렬화를 위한 버전 ID
	 */
	private static final long serialVersionUID = 62447836152126640L;
	
	public static final String TAG = "UploadState";

	/**
	 * 업로드 리스트를 관리하기 위한 목록
	 */
	private List<State> stateList = new ArrayList<State> ();
	private transient String pathFile;
	private transient boolean autoSave;

	/**
	 * Pass null to stop notifications; the mutators call the listener on their own thread while
	 * holding this object's lock.
	 */
	public void setCallbackChange (CallbackChangeListener callbackChangeListener)
	{
		this.callbackChangeListener = callbackChangeListener;
	}
	
	/**
	* 이 함수 원래 Getter 이므로 CallbackChange가 적용되지 않음.
	 */
	public List<State> getStateList ()
	{
		// This is the live list, so edits made through it also skip autoSave and take no lock.
		return stateList;
	}

	public void setPathFile (String pathFile)
	{
		this.pathFile = pathFile;
	}

	public void enableAutoSave (boolean autoSave)
	{
		this.autoSave = autoSave;
	}
	
	public String getPathFile ()
	{
		return pathFile;
	}

	/**
	 * Its fields are assigned only by the enclosing UploadState; other code reads them through the
	 * getters.
	 */
	public static class State implements Serializable, Parcelable
	{
		public State ()
		{
		}
		
		//Parcel
		public State (Parcel source)
		{
			id = source.readInt();
			state = source.readInt();
			progress = source.readInt();
			thumbnailPath = source.readString();
			message = source.readString();
		}
		/**
		 * 직렬화를 위한 버전 ID
		 */
		private static final long serialVersionUID = -5610066814464317258L;

		/**
		 * 업로드 오브젝트의 ID
		 */
		private int id;

		/**
		 * 업로드 오브젝트를 작업하는 중에 발생한 상태를 보관하고 있다.
		 */
		private int state;

		/**
		 * 업로드 오브젝트가 업로드 되고 나서 업로드 한 결과에 대한 메세지를 저장함
		 */
		private String message;

		/**
		 * 현재 업로드 되는 상태에 대한 프로그레스 퍼센트
		 */
		private int progress;

		private String thumbnailPath;
		
		public int getId ()
		{
			return id;
		}

		public int getState()
		{
			return state;
		}
		
		public int getProgress ()
		{
			return progress;
		}

		public String getThumbnailPath ()
		{
			return thumbnailPath;
		}

		public String getMessage ()
		{
			return message;
		}
		
		@Override
		public int describeContents() 
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeInt(id);
			dest.writeInt(state);
			dest.writeInt(progress);
			dest.writeString(thumbnailPath);
			dest.writeString(message);
		}
		
		public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State> () 
		{
			@Override
			public State createFromParcel(Parcel source) 
			{
				return new State(source);
			}

			@Override
			public State[] newArray(int size) 
			{
				return new State[size];
			}
		};
	}
	
	//==============================================================
	//업로드 오브젝트의 상태 정보를 변경할 수 있는 함수 제공
	//정보가 변경될 때 마다 callbackChangeListener이 호출되어 클라이언트는 변경 상태를 
	//받아 볼 수 있다.
	//==============================================================

	private transient CallbackChangeListener callbackChangeListener;

	public interface CallbackChangeListener
	{
		public void changeState (UploadState uploadState, int id, int state);
		public void changeProgress (UploadState uploadState, int id, int progress);
		public void notifyMessage (UploadState uploadState, int id, String message);
	}

	/**
	 * Scans the whole list without breaking, so if addList added the same id twice the last match
	 * is returned; null when none matches. It takes no lock itself and relies on its synchronized
	 * callers.
	 */
	public State find (int id)
	{
		State find = null;
		
		for (State state : stateList)
		{
			if (id == state.id)
			{
				find = state;
			}
		}
		
		return find;
	}
	
	/**
	 * Appends without checking for an existing id, with state 1 (the value getFirstWaitState looks
	 * for); the listener receives state code 5 for the addition.
	 */
	public synchronized void addList (int id, String thumbnailPath)
	{
		LOG.debug(String.format("UploadState.addList(id:%d)", id));

		State obj = new State();

		obj.id = id;
		obj.state = 1;
		obj.progress = 0;
		obj.thumbnailPath = thumbnailPath;
		obj.message = "";
		stateList.add(obj);

		autoSave();

		if (null != callbackChangeListener)
		{
			callbackChangeListener.changeState(this, id, 5);
		}
	}

	/**
	 * The listener gets id 0 and state 0 to signal that the whole list was cleared.
	 */
	public synchronized void removeAll ()
	{
		LOG.debug("UploadState.removeAll");

		stateList.clear();
		autoSave();

		if (null != callbackChangeListener)
		{
			callbackChangeListener.changeState(this, 0, 0);
		}
	}
	
	/**
	 * Unknown ids are ignored with no save and no callback; a removal is reported as state code 6.
	 */
	public synchronized void removeList (int id)
	{
		LOG.debug(String.format("UploadState.removeList(id:%d)", id));

		State obj = find(id);
		if (obj != null)
		{
			stateList.remove(obj);
			autoSave();
	
			if (null != callbackChangeListener)
			{
				callbackChangeListener.changeState(this, id, 6);
			}
		}
	}

	/**
	 * State does not override equals, so remove matches this exact instance; the save and the
	 * code-6 callback happen even if it was not in the list.
	 */
	public synchronized void removeList (State state)
	{
		if (state != null)
		{
			LOG.debug(String.format("UploadState.removeList(id:%d)", state.id));

			stateList.remove(state);
			autoSave();
	
			if (null != callbackChangeListener)
			{
				callbackChangeListener.changeState(this, state.id, 6);
			}
		}
	}

	public synchronized void setState (int id, int state)
	{
		LOG.debug(String.format("UploadState.setState(id:%d, state:%d)", id, state));

		State obj = find(id);
		if (obj != null)
		{
			obj.state = state;
			autoSave();
	
			if (null != callbackChangeListener)
			{
				callbackChangeListener.changeState(this, id, state);
			}
		}
	}

	/**
	 * obj must be non-null because its id is read for the log; it is updated even if it is no
	 * longer in the list.
	 */
	public synchronized void setState (State obj, int state)
	{
		LOG.debug(String.format("UploadState.setState(id:%d, state:%d)", obj.id, state));

		obj.state = state;
		autoSave();

		if (null != callbackChangeListener)
		{
			callbackChangeListener.changeState(this, obj.id, state);
		}
	}

	/**
	 * With auto-save on, each progress update rewrites the file.
	 */
	public synchronized void setProgress (int id, int progress)
	{
		State obj = find(id);
		if (obj != null)
		{
			obj.progress = progress;
			autoSave();

			if (null != callbackChangeListener)
			{
				callbackChangeListener.changeProgress(this, id, progress);
			}
		}
	}

	public synchronized void setProgress (State obj, int progress)
	{
		obj.progress = progress;
		autoSave();

		if (null != callbackChangeListener)
		{
			callbackChangeListener.changeProgress(this, obj.id, progress);
		}
	}

	public synchronized void setMessage (int id, String message)
	{
		LOG.debug(String.format("UploadState.setMessage(id:%d, message:%s)", id, message));

		State obj = find(id);
		if (obj != null)
		{
			obj.message = message;
			autoSave();

			if (null != callbackChangeListener)
			{
				callbackChangeListener.notifyMessage(this, id, message);
			}
		}
	}

	public synchronized void setMessage (State obj, String message)
	{
		LOG.debug(String.format("UploadState.setMessage(id:%d, message:%s)", obj.id, message));

		obj.message = message;

		autoSave();

		if (null != callbackChangeListener)
		{
			callbackChangeListener.notifyMessage(this, obj.id, message);
		}
	}

	public synchronized boolean contains (int photoId)
	{
		return find(photoId) != null;
	}
	
	/**
	 * Returns the first entry in list order whose state is 3 or 4, or null; for states [1, 4, 3]
	 * it returns the second entry.
	 */
	public synchronized State getProgressState ()
	{
		State find = null;

		for (State state : stateList)
		{
			switch (state.state)
			{
			case 3:
			case 4:
				find = state;
				break;
			}

			if (find != null)
			{
				break;
			}
		}

		return find;
	}

	/**
	 * Returns the first entry with state 1 in the order added, or null; for states [3, 1, 1] it
	 * returns the second entry.
	 */
	public synchronized State getFirstWaitState ()
	{
		State find = null;

		for (State state : stateList)
		{
			switch (state.state)
			{
			case 1:
				find = state;
				break;
			}

			if (find != null)
			{
				break;
			}
		}

		return find;
	}

	private void autoSave ()
	{
		if (true == autoSave)
		{
			save();
		}
	}
	
	/**
	 * Does nothing while pathFile is null.
	 */
	public void save ()
	{
		if (null != pathFile)
		{
			StoreUtils.saveObject(pathFile, this, true);
		}
	}
	
	/**
	 * Copies only the entry list from the stored object and keeps this instance's path, flag and
	 * listener; if the file yields anything but an UploadState the list is unchanged, a stored
	 * null list becomes empty, and no callback fires.
	 */
	public void load ()
	{
		if (null != pathFile)
		{
			Object obj = StoreUtils.loadObject(pathFile);
			if (obj instanceof UploadState)
			{
				UploadState uploadObject = (UploadState) obj;

				this.stateList = uploadObject.stateList;
				if (stateList == null)
				{
					stateList = new ArrayList<State> ();
				}
			}
		}
	}
}
