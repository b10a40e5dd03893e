/*
 * Lists the saved copy log entries and lets the user open one message or copy every entry to the
 * clipboard. onCreateView loads the entries from CopyLogManager into a static list and fills the
 * adapter from it. It then wires two handlers. A row tap marks the entry dismissed and swaps in a
 * CopyLogBodyFragment on the back stack, while the copy button joins all entries into plain text.
 * The adapter draws rows from the same static list by position, so the static list and the
 * adapter's items must stay in step.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.CopyLogManager;

public final class CopyLogFragment extends Fragment {
    private CopyLogAdapter mAdapter = null;
    /**
     * Static so that the static adapter class can read it. It is replaced on each onCreateView and
     * shared by every instance.
     */
    private static List<CopyLogManager.CopyLogEntry> mCopyLogList = null;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Loaded before the adapter is filled and before the copy button's enabled state is
        // decided.
        mCopyLogList = CopyLogManager.loadCopyLogs(getActivity().getApplicationContext());
        mAdapter = new CopyLogAdapter(getActivity(), R.layout.settings_copy_log_row);

        SettingsPreferences.sBackFinishEnabled = true;
        final View view = inflater.inflate(R.layout.settings_copy_log, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.copy_log_list);
        if (listView != null) {
            final CopyLogFragment copyLogFragment = this;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Each guard returns quietly, leaving the entry unchanged, when the parent,
                    // adapter, entry, manager or transaction is not as expected.
                    if (!(parent instanceof ListView)) {
                        return;
                    }
                    final ListView listView = (ListView) parent;

                    final ListAdapter adapter = listView.getAdapter();
                    if (!(adapter instanceof CopyLogAdapter)) {
                        return;
                    }
                    final CopyLogAdapter copyLogAdapter = (CopyLogAdapter) adapter;

                    final CopyLogManager.CopyLogEntry entry = copyLogAdapter.getItem(position);
                    if (entry == null) {
                        return;
                    }

                    final FragmentManager fragmentManager = copyLogFragment.getFragmentManager();
                    if (fragmentManager == null) {
                        return;
                    }

                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (fragmentTransaction == null) {
                        return;
                    }
                    // The entry is marked only after every guard has passed, and the adapter is
                    // invalidated before the screen switches.
                    entry.setDismissed(true);
                    copyLogAdapter.notifyDataSetInvalidated();

                    final CopyLogBodyFragment fragment = new CopyLogBodyFragment();
                    final Bundle arguments = new Bundle();
                    arguments.putString(CopyLogBodyFragment.ARGUMENT_KEY_BODY, entry.getMessage());
                    fragment.setArguments(arguments);
                    // The body fragment replaces whatever is in the container this list was
                    // inflated into. The back stack entry lets Back return to the list.
                    fragmentTransaction.replace(container.getId(), fragment, fragment.getClass().getName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            // The adapter is attached first and filled afterwards, and both notify calls follow
            // the addAll.
            listView.setAdapter(mAdapter);
            mAdapter.addAll(mCopyLogList);
            mAdapter.notifyDataSetChanged();
            mAdapter.notifyDataSetInvalidated();
        }

        final Button copyToClipboardButton = (Button) view.findViewById(R.id.button_copy_clipboard);
        if (copyToClipboardButton != null) {
            // With no entries the button stays visible but disabled.
            if(mCopyLogList.isEmpty()){
                copyToClipboardButton.setEnabled(false);
            }
            copyToClipboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Entries are joined in list order as the date, a space, then the message,
                    // with CRLF between entries and none at the end. For example, two entries give
                    // "d1 m1", CRLF, "d2 m2".
                    String text2 = "";
                    for ( CopyLogManager.CopyLogEntry entry: mCopyLogList ) {
                        if(!text2.isEmpty()){
                            text2 = text2+"\r\n";
                        }
                        text2 = text2+entry.formatDate();
                        text2 = text2+" ";
                        text2 = text2+entry.getMessage();
                    }

                    // The clip holds one plain-text item labelled text_data, and a short toast
                    // confirms the copy.
                    ClipData.Item item = new ClipData.Item(text2);
                    String[] mimeType = new String[1];
                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    ClipData cdata = new ClipData("text_data", mimeType, item);
                    cManager.setPrimaryClip(cdata);
                    Toast.makeText(getActivity(), "クリップボードにコピーしました", Toast.LENGTH_SHORT).show();
                }
            });
            
        }

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }
    
    /**
     * getView reads mCopyLogList by position instead of the adapter's own items, so both must hold
     * the same entries in the same order. The addAll in onCreateView keeps them aligned.
     */
    private static final class CopyLogAdapter extends ArrayAdapter<CopyLogManager.CopyLogEntry> {
        private final LayoutInflater inflater;

        public CopyLogAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
        }
        @Override
        public final View getView(final int position, View view, final ViewGroup parent) {
            final CopyLogManager.CopyLogEntry entry = mCopyLogList.get(position);
            CopyLogViewHolder coplogViewHolder = null;
            // A row view is inflated only when none is passed in. The holder stored in its tag
            // spares the two view lookups on later binds.
            if (view == null) {
                view = inflater.inflate(R.layout.settings_copy_log_row, parent, false);
                if (mCopyLogList != null) {
                    final TextView dateTimeTextView = (TextView) view.findViewById(R.id.text_view_date_time);
                    final TextView titleTextView = (TextView) view.findViewById(R.id.text_view_title);
                    coplogViewHolder = new CopyLogViewHolder(dateTimeTextView, titleTextView);
                    view.setTag(coplogViewHolder);
                }
            } else {
                coplogViewHolder = (CopyLogViewHolder) view.getTag();
            }

            // Both text views are set on every bind, so a reused row never keeps an earlier
            // entry's text.
            if (coplogViewHolder != null) {
                final TextView dateTimeTextView = coplogViewHolder.getDateTimeView();
                if (dateTimeTextView != null) {
                    dateTimeTextView.setText(entry.formatDate());
                }
                final TextView titleTextView = coplogViewHolder.getTitleView();
                if (titleTextView != null) {
                    titleTextView.setText(entry.getMessage());
                }
            }
            return view;
        }
    }

    /**
     * Holds the two row text views and is stored as the row view's tag.
     */
    private static class CopyLogViewHolder {
        private TextView dateTimeView;
        private TextView titleView;

        public CopyLogViewHolder(TextView dateTimeView, TextView titleView) {
            this.dateTimeView = dateTimeView;
            this.titleView = titleView;
        }

        public TextView getDateTimeView() {
            return dateTimeView;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }
}
