/*
 * Declares the callback Binder interface through which the upload service reports progress, state
 * changes and messages for an upload id, each with an optional UploadState, together with its Stub
 * and Proxy marshaling. A client subclasses Stub and hands it to IUploadService.register. In
 * another process it arrives wrapped in a Proxy, whose methods write a null flag, the UploadState,
 * the id and the payload, and send them one-way. Stub.onTransact reads them back in that order and
 * calls the client's implementation on a binder thread.
 */
package jp.quatenex.pick.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import jp.quatenex.pick.android.upload.UploadState;

public interface IUploadServiceCallback extends IInterface {
    void changeProgress(UploadState uploadState, int id, int progress) throws RemoteException;

    void changeState(UploadState uploadState, int id, int state) throws RemoteException;

    void notifyMessage(UploadState uploadState, int id, String message) throws RemoteException;

    public static abstract class Stub extends Binder implements IUploadServiceCallback {
        private static final String DESCRIPTOR = "jp.quatenex.pick.android.service.IUploadServiceCallback";

        /**
         * Codes must agree across every process that implements or calls this interface; they are
         * not in declaration order.
         */
        static final int TRANSACTION_changeProgress = 2;

        static final int TRANSACTION_changeState = 1;

        static final int TRANSACTION_notifyMessage = 3;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this Stub directly to code in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IUploadServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A callback living in the same process is returned as itself so calls are direct;
            // otherwise a Proxy sends them through the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IUploadServiceCallback)) {
                return (IUploadServiceCallback) iin;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_changeState:
                    // Checks the token the Proxy wrote before any argument is read.
                    data.enforceInterface(DESCRIPTOR);

                    UploadState _arg0;
                    // A zero flag means the sender passed a null UploadState and no state fields
                    // follow, so CREATOR is skipped and reading continues with the id.
                    if (data.readInt() != 0) {
                        _arg0 = UploadState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    int _arg1 = data.readInt();

                    int _arg2 = data.readInt();
                    changeState(_arg0, _arg1, _arg2);
                    // No reply is written, because every callback is sent one-way with a null
                    // reply parcel.
                    _result = true;
                    break;
                case TRANSACTION_changeProgress:
                    data.enforceInterface(DESCRIPTOR);

                    UploadState _arg0_1;
                    if (data.readInt() != 0) {
                        _arg0_1 = UploadState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0_1 = null;
                    }

                    int _arg1_1 = data.readInt();

                    int _arg2_1 = data.readInt();
                    changeProgress(_arg0_1, _arg1_1, _arg2_1);
                    _result = true;
                    break;
                case TRANSACTION_notifyMessage:
                    data.enforceInterface(DESCRIPTOR);

                    UploadState _arg0_2;
                    if (data.readInt() != 0) {
                        _arg0_2 = UploadState.CREATOR.createFromParcel(data);
                    } else {
                        _arg0_2 = null;
                    }

                    int _arg1_2 = data.readInt();

                    // The message may come through as null, since the Proxy writes whatever string
                    // it was given.
                    String _arg2_2 = data.readString();
                    notifyMessage(_arg0_2, _arg1_2, _arg2_2);
                    _result = true;
                    break;
                default:
                    _result = super.onTransact(code, data, reply, flags);
            }
            return _result;
        }

        private static class Proxy implements IUploadServiceCallback {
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

            public void changeState(UploadState uploadState, int id, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 before the fields lets onTransact rebuild a null state; leaving
                    // it out would shift every later read.
                    if (uploadState != null) {
                        _data.writeInt(1);
                        // Written with flags 0, whereas IUploadService.Stub writes a returned
                        // UploadState with 1.
                        uploadState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(id);
                    _data.writeInt(state);
                    // One-way: the service does not wait for the client to handle the change, and
                    // an exception in the client's changeState is not seen here.
                    mRemote.transact(IUploadServiceCallback.Stub.TRANSACTION_changeState, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void changeProgress(UploadState uploadState, int id, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uploadState != null) {
                        _data.writeInt(1);
                        uploadState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(id);
                    _data.writeInt(progress);
                    // Progress goes one-way too, so successive updates do not hold up the sender.
                    mRemote.transact(IUploadServiceCallback.Stub.TRANSACTION_changeProgress, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void notifyMessage(UploadState uploadState, int id, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uploadState != null) {
                        _data.writeInt(1);
                        uploadState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(id);
                    // The order is flag, state, id, message, matching the reads in the
                    // notifyMessage case of onTransact.
                    _data.writeString(message);
                    mRemote.transact(IUploadServiceCallback.Stub.TRANSACTION_notifyMessage, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
