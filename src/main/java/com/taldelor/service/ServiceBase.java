package com.taldelor.service;

import android.os.RemoteException;

import com.taldelor.set.Globals;

/**
 * The disconnected flag only goes one way: this class sets it and never clears it.
 */
public abstract class ServiceBase
{
    /*
     * Broadcasts a state change 
     */
    abstract class StateBroadcaster implements Runnable
    {
        /**
         * run is final, so subclasses supply only the hooks. beforeBroadcast runs once before any
         * observer is notified, and neither runs once the service is disconnected.
         */
        @Override
        public final void run()
        {
            if(isDisconnected())
            {
                Globals.logWarn(this, "Ignoring message, Service is disconnected");
                return;
            }
            beforeBroadcast();
            for(ServiceObserver2 observer : getObservers())
            {
                try
                {
                    notifyObserver(observer);
                }
                catch(RemoteException e)
                {
                    // A failure for one observer is logged, and the remaining observers are still
                    // notified.
                    Globals.logError(this, "Error while broadcasting service state", e);
                }
            }
        }
        protected abstract void beforeBroadcast();
        protected abstract void notifyObserver(ServiceObserver2 observer) throws RemoteException;
        protected abstract Iterable<ServiceObserver2> getObservers();
    }

    boolean disconnected = false;
    
    public void setDisconnected()
    {
        disconnected = true;
    }
    
    public boolean isDisconnected()
    {
        return disconnected;
    }
}
