// Stand-in for the Play Store's AIDL interface of its billing service: the five calls IabHelper makes.
// Its Stub hands the service over within this process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int apiVersion, String packageName, String type ) throws RemoteException;
	Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException;
	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;
	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;
	int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		public Stub()
		{
			attachInterface( this, "IInAppBillingService" );
		}

		public static IInAppBillingService asInterface( IBinder binder )
		{
			// Remote binders give null here; generated AIDL stubs wrap them in a proxy.
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface( "IInAppBillingService" );
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
