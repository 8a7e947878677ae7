/*
 * Server side of a Binder interface. The stub registers itself under its descriptor and routes
 * incoming transactions to onCustomTransact, which subclasses override and which by default
 * reports them unhandled.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface {
    protected InterfaceStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Returning false tells Binder the code was not handled.
     */
    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above the last user call code are handled by Binder first
        if(code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // User call codes must begin with the descriptor token written by the proxy;
            // enforceInterface throws on a mismatch and moves past the token before the subclass
            // reads arguments.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.onCustomTransact(code, data, reply, flags);
    }
}
