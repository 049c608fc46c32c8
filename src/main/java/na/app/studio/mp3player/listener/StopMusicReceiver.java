/*
 * Broadcast receiver whose onReceive is empty, so every intent delivered to it is ignored.
 */
package na.app.studio.mp3player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopMusicReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
