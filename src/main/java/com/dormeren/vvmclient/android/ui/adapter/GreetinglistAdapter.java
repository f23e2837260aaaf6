/*
 * Fills the greeting list rows. getView reuses or inflates a row, caches its child views in a
 * ViewHolder kept in the row's tag, and binds the greeting's label, description, status toggle and
 * play toggle. The status toggle keeps its label in its tag and the play toggle keeps its
 * Greeting, so their click listeners need only the clicked view. Playback goes through the shared
 * MediaController, with audio routed by CommonUtil's Bluetooth helpers.
 */
package com.dormeren.vvmclient.android.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.util.CommonUtil;

import java.util.ArrayList;

/**
 * A custom array adapter for displaying a list of greetings.
 */
public class GreetinglistAdapter extends ArrayAdapter<Greeting>
{
    private ArrayList<Greeting> items;
    private Context mContext;

    static final int[] TYPE_SWITCH_MAP = new int[Greeting.Type.values().length];

    /**
     * Caches the views of a list item so they are not looked up again on every scroll.
     */
    private class ViewHolder
    {
        public TextView tvLabel;
        public TextView tvDesc;
        public ToggleButton tvStatus;
        public ToggleButton tvPlay;
    }

    /**
     * items is the same list handed to the base adapter; getView reads it directly for the size
     * check and the element.
     */
    public GreetinglistAdapter(Context context, int textViewResourceId, ArrayList<Greeting> items)
    {
        super(context, textViewResourceId, items);
        this.items = items;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View v = convertView;

        // When position is past the end of items, nothing is bound and convertView is returned as
        // it was passed in.
        if (items.size() > position) {

            Greeting i = items.get(position);

            // A row is inflated only when there is no recycled view; its holder is stored in the
            // tag so a recycled row skips the findViewById lookups.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.greeting_item, null);

                ViewHolder holder = new ViewHolder();
                holder.tvLabel = (TextView) v.findViewById(R.id.greeting_label);
                holder.tvDesc = (TextView) v.findViewById(R.id.greeting_note);
                holder.tvStatus = (ToggleButton) v.findViewById(R.id.item_left_btn);
                holder.tvPlay = (ToggleButton) v.findViewById(R.id.item_right_btn);

                v.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();

            TextView tvLabel = holder.tvLabel;
            // Custom and name greetings show their type's name on the second background; every
            // other type shows the greeting's own name on the first.
            if (i.getType().equals(Greeting.Type.CUSTOM_GREETING)
                    || i.getType().equals(Greeting.Type.NAME_GREETING)) {
                tvLabel.setText(i.getType().getName());
                v.setBackgroundResource(R.drawable.list_item_bg2);
            } else {
                tvLabel.setText(i.getName());
                v.setBackgroundResource(R.drawable.list_item_bg1);
            }

            TextView tvDesc = holder.tvDesc;
            tvDesc.setText(i.getType().getDescription());

            ToggleButton tvStatus = holder.tvStatus;
            tvStatus.setFocusable(false);
            // The label goes in the status toggle's tag so the click listener can recolour it
            // without knowing which greeting the row shows.
            tvStatus.setTag(tvLabel);
            // An ACTIVE greeting starts checked with a black label; any other state starts
            // unchecked with a gray label.
            if (i.getState() == Greeting.State.ACTIVE) {
                tvStatus.setChecked(true);
                tvLabel.setTextColor(Color.BLACK);
            } else {
                tvStatus.setChecked(false);
                tvLabel.setTextColor(mContext.getResources().getColor(R.color.gray_text_color));
            }

            // Custom and name greetings hide the status toggle, so only the other types can be
            // toggled from the row.
            if (i.getType().equals(Greeting.Type.CUSTOM_GREETING)
                    || i.getType().equals(Greeting.Type.NAME_GREETING)) {
                tvStatus.setVisibility(View.GONE);
            } else {
                tvStatus.setVisibility(View.VISIBLE);
            }

            // The listener only recolours the label to match the new checked state; it does not
            // change the Greeting itself.
            tvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ToggleButton statusBtn = (ToggleButton) v;
                    TextView lableTV = (TextView) v.getTag();

                    if (statusBtn.isChecked()) {
                        lableTV.setTextColor(Color.BLACK);
                    } else {
                        lableTV.setTextColor(lableTV.getContext().getResources().getColor(R.color.gray_text_color));
                    }
                }
            });

            ToggleButton tvPlay = holder.tvPlay;
            // The greeting is stored in the play toggle's tag because a recycled row is bound to
            // different greetings over time; the listener reads it back at click time.
            tvPlay.setTag(i);
            tvPlay.setFocusable(false);
            tvPlay.setVisibility(View.VISIBLE);

            // Play is enabled only when the greeting has a file, since the click handler parses
            // that file as a Uri.
            if ((i.getFile() == null)) {
                tvPlay.setEnabled(false);
            } else {
                tvPlay.setEnabled(true);
            }

            tvPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Greeting item = (Greeting) v.getTag();
                    Uri uri = Uri.parse(item.getFile());

                    // For name greetings, the parsed Uri is passed through the GreetingManager's
                    // buildPrompt, and its result is played instead.
                    if (item.getType() == Greeting.Type.NAME_GREETING) {
                        uri = GreetingManager.getInstance().buildPrompt(uri);
                    }

                    MediaFile media = new MediaFile(uri);

                    MediaController controller = MediaController.getInstance();
                    Checkable button = (Checkable) v;

                    // Stop a running playback first; restart with this greeting if the button is checked
                    if (controller.getState() == MediaController.State.PLAYING) {
                        // After stopping, Bluetooth SCO is released first. It is then set up again
                        // only if this tap left the button checked. For example, tapping a playing
                        // row's checked button unchecks it, so playback just stops.
                        controller.stop();
                        CommonUtil.resetModeBlueToothPlay(getContext());
                        if (button.isChecked()) {
                            CommonUtil.setModeBlueToothPlay(mContext);
                            controller.setSource(media);
                            controller.play(button);
                        }
                    } else {
                        // When nothing is playing, audio is routed to Bluetooth before the source
                        // is set and play starts.
                        CommonUtil.setModeBlueToothPlay(mContext);
                        controller.setSource(media);
                        controller.play(button);
                    }
                }
            });
        }

        return v;
    }
}
