/*
 * Declares the upload service's Binder interface and the Stub and Proxy that marshal it. Through
 * it, clients queue uploads by object path, remove or retry them by integer id, flush or clear,
 * set and read key/value tags, and read ids, upload state and thumbnail paths. Stub.asInterface
 * turns an IBinder into the local Stub or a Proxy. Each Proxy method writes DESCRIPTOR and its
 * arguments into a Parcel under a transaction code, and onTransact switches on that code, reads
 * the arguments back in the same order and calls the implementation. Calls without a result go
 * one-way except setTag, which waits; callbacks travel as IUploadServiceCallback binders through
 * register and unregister.
 */
package jp.quatenex.pick.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import jp.quatenex.pick.android.upload.UploadState;

public interface IUploadService extends IInterface {
    void clear() throws RemoteException;

    void flush() throws RemoteException;

    String getTag(String key) throws RemoteException;

    String getThumbnailPath(int id) throws RemoteException;

    UploadState getUploadState() throws RemoteException;

    void register(IUploadServiceCallback cb) throws RemoteException;

    void remove(int id) throws RemoteException;

    int reserveId() throws RemoteException;

    void retry(int id, boolean initProgress) throws RemoteException;

    void setTag(String key, String value) throws RemoteException;

    void unregister(IUploadServiceCallback cb) throws RemoteException;

    void uploadEx(String uploadObjectPath) throws RemoteException;

    int uploadExSync(String uploadObjectPath) throws RemoteException;

    public static abstract class Stub extends Binder implements IUploadService {
        private static final String DESCRIPTOR = "jp.quatenex.pick.android.service.IUploadService";

        /**
         * Codes are not in declaration order; each only has to be unique within this interface and
         * identical on calling and serving sides, so renumbering one breaks peers that use the old
         * value.
         */
        static final int TRANSACTION_clear = 7;

        static final int TRANSACTION_flush = 6;

        static final int TRANSACTION_getTag = 13;

        static final int TRANSACTION_getThumbnailPath = 11;

        static final int TRANSACTION_getUploadState = 10;

        static final int TRANSACTION_register = 1;

        static final int TRANSACTION_remove = 4;

        static final int TRANSACTION_reserveId = 9;

        static final int TRANSACTION_retry = 5;

        static final int TRANSACTION_setTag = 12;

        static final int TRANSACTION_unregister = 2;

        static final int TRANSACTION_uploadEx = 3;

        static final int TRANSACTION_uploadExSync = 8;

        public Stub() {
            // attachInterface lets queryLocalInterface return this Stub to a caller in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IUploadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In-process callers get the Stub itself and skip parceling; a binder from another
            // process is wrapped in a Proxy that forwards every call through transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IUploadService)) {
                return (IUploadService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query so a caller can learn which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_register:
                    // Each case first checks the interface token written by the Proxy, so a parcel
                    // built for another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);

                    // The callback arrives as a raw binder; asInterface wraps it in a Proxy when
                    // it lives in another process, and a null binder yields a null callback passed
                    // on to register.
                    IUploadServiceCallback _arg0 = IUploadServiceCallback.Stub.asInterface(data.readStrongBinder());
                    register(_arg0);
                    // One-way cases write nothing to reply, because the Proxy sends them with a
                    // null reply parcel.
                    _result = true;
                    break;
                case TRANSACTION_unregister:
                    data.enforceInterface(DESCRIPTOR);

                    IUploadServiceCallback _arg0_1 = IUploadServiceCallback.Stub.asInterface(data.readStrongBinder());
                    unregister(_arg0_1);
                    _result = true;
                    break;
                case TRANSACTION_uploadEx:
                    data.enforceInterface(DESCRIPTOR);

                    String _arg0_2 = data.readString();
                    uploadEx(_arg0_2);
                    _result = true;
                    break;
                case TRANSACTION_remove:
                    data.enforceInterface(DESCRIPTOR);

                    int _arg0_3 = data.readInt();
                    remove(_arg0_3);
                    _result = true;
                    break;
                case TRANSACTION_retry:
                    data.enforceInterface(DESCRIPTOR);

                    int _arg0_4 = data.readInt();

                    boolean _arg1;
                    // Booleans travel as ints: Proxy.retry writes 1 or 0, and any nonzero value
                    // reads back as true.
                    _arg1 = data.readInt() != 0;
                    retry(_arg0_4, _arg1);
                    _result = true;
                    break;
                case TRANSACTION_flush:
                    data.enforceInterface(DESCRIPTOR);
                    flush();
                    _result = true;
                    break;
                case TRANSACTION_clear:
                    data.enforceInterface(DESCRIPTOR);
                    clear();
                    _result = true;
                    break;
                case TRANSACTION_uploadExSync:
                    data.enforceInterface(DESCRIPTOR);

                    String _arg0_5 = data.readString();
                    int _result_1 = uploadExSync(_arg0_5);
                    // writeNoException must come before the result, because Proxy.uploadExSync
                    // calls readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result_1);
                    _result = true;
                    break;
                case TRANSACTION_reserveId:
                    data.enforceInterface(DESCRIPTOR);
                    int _result_2 = reserveId();
                    reply.writeNoException();
                    reply.writeInt(_result_2);
                    _result = true;
                    break;
                case TRANSACTION_getUploadState:
                    data.enforceInterface(DESCRIPTOR);
                    UploadState _result_3 = getUploadState();
                    reply.writeNoException();
                    // A leading int tells whether an UploadState follows: 1 followed by its
                    // fields, or 0 alone for null. Proxy.getUploadState tests the same int before
                    // calling CREATOR.
                    if (_result_3 != null) {
                        reply.writeInt(1);
                        _result_3.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    _result = true;
                    break;
                case TRANSACTION_getThumbnailPath:
                    data.enforceInterface(DESCRIPTOR);

                    int _arg0_6 = data.readInt();
                    String _result_4 = getThumbnailPath(_arg0_6);
                    reply.writeNoException();
                    reply.writeString(_result_4);
                    _result = true;
                    break;
                case TRANSACTION_setTag:
                    data.enforceInterface(DESCRIPTOR);

                    String _arg0_7 = data.readString();

                    String _arg1_1 = data.readString();
                    setTag(_arg0_7, _arg1_1);
                    // setTag returns nothing, but the Proxy waits for a reply and calls
                    // readException, so the no-exception marker is still written.
                    reply.writeNoException();
                    _result = true;
                    break;
                case TRANSACTION_getTag:
                    data.enforceInterface(DESCRIPTOR);

                    String _arg0_8 = data.readString();
                    String _result_5 = getTag(_arg0_8);
                    reply.writeNoException();
                    reply.writeString(_result_5);
                    _result = true;
                    break;
                default:
                    // Codes not listed here are left to Binder's own handling.
                    _result = super.onTransact(code, data, reply, flags);
            }
            return _result;
        }

        private static class Proxy implements IUploadService {
            /**
             * Binder of the remote Stub that every transact in this Proxy goes through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void register(IUploadServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service can call back into this process;
                    // a null callback goes as a null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // One-way: returns once the parcel is handed to the binder, so a failure
                    // inside register on the service side is not reported here.
                    mRemote.transact(IUploadService.Stub.TRANSACTION_register, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void unregister(IUploadServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_unregister, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void uploadEx(String uploadObjectPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uploadObjectPath);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_uploadEx, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void remove(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_remove, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void retry(int id, boolean initProgress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    // Encodes initProgress as 1 or 0 to match the readInt() != 0 test in
                    // onTransact.
                    _data.writeInt(initProgress ? 1 : 0);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_retry, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void flush() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_flush, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws; it must not be touched afterwards.
                    _data.recycle();
                }
            }

            public void clear() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_clear, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public int uploadExSync(String uploadObjectPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uploadObjectPath);
                    // Flags 0 make this a blocking call: the thread waits until the service has
                    // run uploadExSync and filled the reply.
                    mRemote.transact(IUploadService.Stub.TRANSACTION_uploadExSync, _data, _reply, 0);
                    // Rethrows an exception the service wrote; on success it consumes the marker
                    // so readInt gets the returned int.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are recycled whether or not the transaction succeeded.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int reserveId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_reserveId, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, in the same order onTransact wrote the marker and
                    // the int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public UploadState getUploadState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                UploadState _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_getUploadState, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the int written by onTransact: zero means the service returned null
                    // and no UploadState follows.
                    if (_reply.readInt() != 0) {
                        _result = UploadState.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getThumbnailPath(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_getThumbnailPath, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setTag(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    // setTag blocks for a reply even though it has no result, so it returns only
                    // after the service has handled it.
                    mRemote.transact(IUploadService.Stub.TRANSACTION_setTag, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getTag(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(IUploadService.Stub.TRANSACTION_getTag, _data, _reply, 0);
                    _reply.readException();
                    // The string may be null when the service's getTag returned null, since
                    // writeString and readString carry null through.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
