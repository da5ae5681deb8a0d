package com.sonyericsson.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the music player app's binder interface, which is not available here: only the
 * calls the widget makes, for a player in the same process.
 */
public interface IPlayback extends IInterface {

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void next() throws RemoteException;

    void prev() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    long getDuration() throws RemoteException;

    long getPosition() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    int getAlbumId() throws RemoteException;

    int getTrackId() throws RemoteException;

    abstract class Stub extends Binder implements IPlayback {
        private static final String DESCRIPTOR = "com.sonyericsson.music.IPlayback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the player behind the binder, or null for null or another interface
         */
        public static IPlayback asInterface(IBinder binder) {
            return binder == null ? null : (IPlayback)binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
