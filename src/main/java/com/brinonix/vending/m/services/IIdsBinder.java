/*
 * Defines a Binder IPC contract with a single call, getIds, which returns a string across process
 * boundaries. Stub is extended by the service side and decodes incoming transactions into calls on
 * its own getIds. Proxy runs on the client side and packs each call into a Parcel sent through
 * transact. asInterface chooses between returning the local object directly and wrapping a remote
 * binder in a Proxy, and Default answers null without any IPC.
 */
package com.brinonix.vending.m.services;

public interface IIdsBinder extends android.os.IInterface
{
  public static final java.lang.String DESCRIPTOR = "com.brinonix.vending.m.services.IIdsBinder";
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.brinonix.vending.m.services.IIdsBinder
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process returns
      // it directly.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.brinonix.vending.m.services.IIdsBinder interface,
     * generating a proxy if needed.
     */
    public static com.brinonix.vending.m.services.IIdsBinder asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Non-null only when the binder lives in the caller's process, in which case calls skip
      // parceling entirely.
      android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.brinonix.vending.m.services.IIdsBinder))) {
        return ((com.brinonix.vending.m.services.IIdsBinder)iin);
      }
      return new com.brinonix.vending.m.services.IIdsBinder.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      // Only user call codes carry the interface token written by Proxy; a mismatched token makes
      // enforceInterface throw.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getIds:
        {
          java.lang.String _result = this.getIds();
          // The order here must match Proxy, which calls readException before readString.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    public static class Proxy implements com.brinonix.vending.m.services.IIdsBinder
    {
      private android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public java.lang.String getIds() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes this a blocking two-way call that waits for the stub's reply.
          mRemote.transact(Stub.TRANSACTION_getIds, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Both parcels return to the pool even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Stub and Proxy must agree on this code, so any added method needs its own distinct offset on
     * both sides.
     */
    static final int TRANSACTION_getIds = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  /** Default implementation for IIdsBinder. */
  public static class Default implements com.brinonix.vending.m.services.IIdsBinder
  {
    @Override public android.os.IBinder asBinder()
    {
      return null;
    }
    /**
     * Used where no service is bound; callers must tolerate the null result.
     */
    @Override public java.lang.String getIds() throws android.os.RemoteException
    {
      return null;
    }
  }

  java.lang.String getIds() throws android.os.RemoteException;
}
