/*
 * A service the SDK can start and bind to. onStartCommand returns START_STICKY, so the system may
 * recreate the service after killing it. bind() uses one shared connection with BIND_AUTO_CREATE,
 * which keeps the service created while the binding exists.
 */
package com.ixvoza.netperform.runtime;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the SDK's process running while it collects data.
 */
public class NetPerformService extends Service {

    /**
     * Both callbacks are empty; the binding is used only for its effect on the service's lifetime.
     */
    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * A plain Binder that offers clients no methods.
     */
    private final IBinder binder = new Binder();

    public static void start(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    public static void bind(Context context, Class<?> serviceClass) {
        context.bindService(new Intent(context, serviceClass), CONNECTION, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
