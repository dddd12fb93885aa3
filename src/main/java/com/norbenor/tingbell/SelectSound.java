/*
 * Lists every tone RingtoneManager reports for TYPE_ALL, plays the tapped row as a looping
 * preview, and on OK returns the chosen URI to the caller. The click listener, the adapter's
 * highlight and onClickOk all share selectedPositon, which indexes ringtoneLists. releaseRingtone
 * runs before each new preview and on every exit path, so at most one MediaPlayer is alive.
 * Leaving the screen in onStop finishes it without a result.
 */
package com.norbenor.tingbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a ringtone dialog using the built-in Android RingtoneManager.
 */
public class SelectSound extends AppCompatActivity {

    private final String TAG = "SelectSound";
    /**
     * -1 means no row is chosen. onClickOk treats any negative value as "cancel", and getView
     * highlights only the row equal to this value.
     */
    private int selectedPositon = -1;

    /**
     * Null whenever nothing is previewing; only StartRingtone creates it and only releaseRingtone
     * clears it.
     */
    private MediaPlayer mediaPlayer;
    private ListView ringtoneListView;
    private RingtoneListAdapter ringtoneListAdapter;
    /**
     * The same list instance is handed to the adapter, so rows added here show up after
     * notifyDataSetChanged without giving the adapter a new list.
     */
    private List<RingtoneList> ringtoneLists;

    /**
     * Holds the most recently created instance, assigned in onCreate.
     */
    public static Activity selectSoundActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_sound);
        selectSoundActivity = this;

        // The caller's current tone, passed under the standard picker extra, or null when it has
        // none. Each row's URI is compared with it as a string below.
        Uri existingRingtoneUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);

        ringtoneLists = new ArrayList<>();
        ringtoneListAdapter = new RingtoneListAdapter(this, ringtoneLists);
        ringtoneListView = findViewById(R.id.ringtone_listview);
        ringtoneListView.setAdapter(ringtoneListAdapter);
        // Redrawing the list is what moves the highlight, because getView compares each row with
        // the new selectedPositon; the preview then starts for that row.
        ringtoneListView.setOnItemClickListener((adapterView, view, position, l) -> {
            selectedPositon = position;
            ringtoneListView.setItemChecked(position, true);
            ringtoneListAdapter.notifyDataSetChanged();
            StartRingtone(ringtoneLists.get(position).getUri());
        });

        final RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);

        // Rows are appended in cursor order, so a cursor position and the matching list index are
        // always equal. If the third row (position 2) matches the caller's tone, selectedPositon
        // becomes 2 and setSelection(3 - 1) scrolls to index 2.
        Cursor c = ringtoneManager.getCursor();
        while (c.moveToNext()) {
            String ringtoneTitle = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri itemUri = ringtoneManager.getRingtoneUri(c.getPosition());

            RingtoneList ringtoneList = new RingtoneList();
            ringtoneList.setTitle(ringtoneTitle);
            ringtoneList.setUri(itemUri);
            ringtoneLists.add(ringtoneList);

            // The null check is needed because the caller may send no existing tone; URIs are
            // compared by their string form.
            if (existingRingtoneUri != null && existingRingtoneUri.toString().equals(itemUri.toString())) {
                selectedPositon = c.getPosition();
                ringtoneListView.setSelection(ringtoneLists.size() - 1);
            }
        }
        // One refresh after the loop shows all rows and the preselected highlight together.
        ringtoneListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Finishing here means that switching away ends the picker with the default canceled
        // result; releasing first stops any preview still looping.
        super.onStop();
        releaseRingtone();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs even after onStop already released, which is harmless because releaseRingtone does
        // nothing once the player is null.
        releaseRingtone();
    }

    /**
     * Closes without calling setResult, so the caller receives the default canceled result.
     */
    public void Exit(){
        releaseRingtone();
        this.finish();
    }

    public void onClickExit(View v) {
        releaseRingtone();
        this.finish();
    }

    /**
     * Returns the chosen URI under EXTRA_RINGTONE_PICKED_URI, the key a RingtoneManager caller
     * reads. With no row chosen, OK closes like Exit, so the caller keeps its tone.
     */
    public void onClickOk(View v) {
        if (selectedPositon < 0) {
            onClickExit(v);
            return;
        }
        // Stops the preview before the result is sent and the screen closes.
        releaseRingtone();

        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        // selectedPositon is at least 0 here and was set either by the onCreate match or by a tap,
        // so it is a valid index.
        bundle.putParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtoneLists.get(selectedPositon).getUri());
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Always drops the previous player first, so tapping rows quickly never stacks previews. A
     * null or empty URI falls back to the default alarm tone. MediaPlayer.create returns null when
     * the source can't be played; that is turned into an exception, and it is only logged, so the
     * preview stays silent.
     */
    private void StartRingtone(final Uri ringtoneUri) {
        releaseRingtone();
        try {
            Uri notification;
            if (ringtoneUri == null || ringtoneUri.toString().isEmpty())
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            else
                notification = ringtoneUri;

            mediaPlayer = MediaPlayer.create(getApplicationContext(), notification);
            if (mediaPlayer == null) {
                throw new Exception("Can't create player");
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
            // The player keeps looping until releaseRingtone stops it.
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Safe to call any number of times: stop only applies while playing, and nulling the field
     * makes later calls no-ops.
     */
    private void releaseRingtone() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds a notification whose tap opens this activity in a new task. Android 12 and later
     * require a mutability flag on PendingIntents, hence FLAG_IMMUTABLE there. On Android 8 and
     * later a builder needs a channel id, so the channel is created first. Creating a channel that
     * already exists does not add a second one. Posting under the fixed id 10 replaces any earlier
     * notification with that id.
     */
    private void changeNotification() {
        Intent mIntent = new Intent(this, SelectSound.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setAction(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder;
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel1", "Channel1", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, "channel1");
        }
        else
            builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.noti_content_text));
        builder.setSmallIcon(R.mipmap.ic_launcher); // 必須
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true); // 통지바가 클릭되면 삭제되도록 설정함

        notificationManager.notify(10, builder.build());
    }

    /**
     * One list row: the title shown and the URI played or returned.
     */
    class RingtoneList {
        String title;
        Uri uri;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Reads the activity's ringtoneLists directly and uses the row position as the item id.
     */
    class RingtoneListAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        List<RingtoneList> ringtoneLists;
        public RingtoneListAdapter(Context context, List<RingtoneList> ringtoneLists) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.ringtoneLists = ringtoneLists;
        }

        @Override
        public int getCount() {
            //커스텀 List 의 record 갯수 return
            return ringtoneLists.size();
        }

        @Override
        public Object getItem(int position) {
            return ringtoneLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup currentView;

            if (convertView != null) {
                currentView = (ViewGroup) convertView;
            } else {
                //ringtoneListView 에 만들어낸 뷰가없다면 새로만든다.
                currentView = (ViewGroup) inflater.inflate(R.layout.ringtone_element, null);
            }

            RingtoneList item = ringtoneLists.get(position);

            TextView text1 = currentView.findViewById(R.id.ringtone_name);
            text1.setText(item.getTitle());

            if (position == selectedPositon) {
                //선택한 항목 색 칠하기
                currentView.setBackgroundColor(getResources().getColor(R.color.list_selected));
            } else {
                // The explicit reset is needed because a recycled view may still carry the
                // highlight from the row it showed before.
                currentView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            return currentView;
        }
    }
}
