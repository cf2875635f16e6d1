/*
 * Written by hand as the aidl tool would make it from IRemoteService.aidl:
 *   interface IRemoteService {
 *       void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
 *       String getIPandPort();
 *   }
 */
package com.callavia.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with two calls; a Stub subclass implements them and answers them when they
 * arrive as transactions.
 */
public interface IRemoteService extends IInterface {

    abstract class Stub extends Binder implements IRemoteService {
        /**
         * Interface token checked by enforceInterface; callers must write this same string first
         * or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.callavia.app.IRemoteService";
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes follow the declaration order, basicTypes first, and callers must send these exact
         * numbers.
         */
        static final int TRANSACTION_getIPandPort = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION asks which interface this binder implements; the reply is
                // just the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_basicTypes:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the exact order the caller wrote them; the boolean
                    // travels as an int, non-zero meaning true.
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(), data.readDouble(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getIPandPort:
                    data.enforceInterface(DESCRIPTOR);
                    String result = getIPandPort();
                    // The no-exception header is written before the result, so the caller reads
                    // that header and then the string.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    String getIPandPort() throws RemoteException;
}
