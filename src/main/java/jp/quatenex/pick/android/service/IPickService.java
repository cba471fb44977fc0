/*
 * Defines a Binder interface that carries an int action and a string argument across processes,
 * with the Stub and Proxy pair that marshal it. A caller gets an IPickService from an IBinder
 * through Stub.asInterface. A Proxy writes the interface token, the int and the string into a
 * Parcel, and the service's Stub subclass reads them back in that order in onTransact. operate is
 * fire-and-forget, while query blocks until the service returns a string.
 */
package jp.quatenex.pick.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPickService extends IInterface {
    void operate(int action, String arg) throws RemoteException;

    String query(int action, String arg) throws RemoteException;

    public static abstract class Stub extends Binder implements IPickService {
        private static final String DESCRIPTOR = "jp.quatenex.pick.android.service.IPickService";

        /**
         * Each code must be identical in Proxy and onTransact in every process using this
         * interface; a mismatched number falls through to the default case.
         */
        static final int TRANSACTION_operate = 1;

        static final int TRANSACTION_query = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface hand it back to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPickService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process binder yields the Stub itself, so calls skip parceling; a binder from
            // another process is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IPickService)) {
                return (IPickService) iin;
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
                case TRANSACTION_operate:
                    // Rejects a parcel whose interface token differs from DESCRIPTOR, which the
                    // Proxy writes first.
                    data.enforceInterface(DESCRIPTOR);

                    int _arg0 = data.readInt();

                    String _arg1 = data.readString();
                    // Nothing goes into reply: the Proxy sends this call one-way with a null reply
                    // parcel.
                    operate(_arg0, _arg1);
                    _result = true;
                    break;
                case TRANSACTION_query:
                    data.enforceInterface(DESCRIPTOR);

                    int _arg0_1 = data.readInt();

                    String _arg1_1 = data.readString();
                    String _result_1 = query(_arg0_1, _arg1_1);
                    // The no-exception marker must come before the string, because Proxy.query
                    // calls readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result_1);
                    _result = true;
                    break;
                default:
                    _result = super.onTransact(code, data, reply, flags);
            }
            return _result;
        }

        private static class Proxy implements IPickService {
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

            public void operate(int action, String arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(action);
                    _data.writeString(arg);
                    // FLAG_ONEWAY returns without waiting, so an exception thrown by operate in
                    // the service never reaches this caller.
                    mRemote.transact(IPickService.Stub.TRANSACTION_operate, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String query(int action, String arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(action);
                    _data.writeString(arg);
                    mRemote.transact(IPickService.Stub.TRANSACTION_query, _data, _reply, 0);
                    // Rethrows an exception the service recorded; otherwise consumes the marker so
                    // that readString sees the result.
                    _reply.readException();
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
