/*
 * Base Binder that registers itself under a caller-given interface token and sends each incoming
 * transaction either to the platform handler or to an overridable dispatch hook, which handles
 * nothing by default.
 */
package com.google.android.gms.internal.firebase_dynamic_links;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {
    private static zzd zzd;

    protected zzb(String token) {
        attachInterface(this, token);
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        // A user-range call always reaches the hook after its token check passes; a system code
        // reaches it only when the platform handler declined it.
        return handled || dispatchTransaction(code, data, reply, flags);
    }

    public IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
