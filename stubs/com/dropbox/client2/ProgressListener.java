// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2;

/** Only the type of the transfer methods' listener parameter; the app passes null. */
public abstract class ProgressListener {
}
