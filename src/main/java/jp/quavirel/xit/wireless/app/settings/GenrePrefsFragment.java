/*
 * Shows a checkable list of twelve programme genres, each with a colour swatch and title, and
 * saves which genres are visible. convertGenreToList builds GenreItem rows from the saved
 * visibility map and the GenreSettings colours, and GenreAdapter draws them. Each row click
 * toggles its item, rewrites the whole map through convertListToGenre and saves it. The two arrays
 * are parallel, so list position i stands for key list_genre_key_array[i] and title
 * list_genre_title_array[i].
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.wireless.app.GenreSettings;

public final class GenrePrefsFragment extends ATPreferenceFragment {
    private ListView genre_list_view_ = null;
    private Map<Integer, Boolean> genre_map_ = null;
    private List<GenreItem> genre_list_ = null;
    private View fragment_base_view_ = null;

    /**
     * Keys into the saved visibility map and the colour map, index-aligned with
     * list_genre_title_array; a new genre needs an entry in both arrays at the same index.
     */
    int[] list_genre_key_array =
    {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11
    };

    int[] list_genre_title_array =
    {
        R.string.label_genre_major_0,
        R.string.label_genre_major_1,
        R.string.label_genre_major_2,
        R.string.label_genre_major_3,
        R.string.label_genre_major_4,
        R.string.label_genre_major_5,
        R.string.label_genre_major_6,
        R.string.label_genre_major_7,
        R.string.label_genre_major_8,
        R.string.label_genre_major_9,
        R.string.label_genre_major_10,
        R.string.label_genre_major_11
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsPreferences.sBackFinishEnabled = true;

        // プリファレンス設定読み込み
        addPreferencesFromResource(R.xml.settings_preferences_genre);

        ChannelListManager.getInstance().init(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This custom layout is returned as the fragment's view, holding the genre ListView.
        fragment_base_view_ = inflater.inflate(R.layout.settings_genre, container, false);

        AdapterView.OnItemClickListener list_item_click_listener_ = new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row's checkbox is toggled directly, then copied into the GenreItem at the
                // same position so later redraws keep it.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_channel);

                boolean checked = !checkBox.isChecked();
                checkBox.setChecked(checked);

                GenreItem genre_item = genre_list_.get(position);
                genre_item.checked = checked;
                genre_list_.set(position, genre_item);

                // リストからマップに変換
                convertListToGenre();

                // ジャンルの保存
                GenreSettings.saveVisibility(getActivity(), genre_map_);
            }
        };

        // Must run before the adapter is built, since it creates genre_list_.
        convertGenreToList();

        genre_list_view_ = (ListView) fragment_base_view_.findViewById(R.id.genre_list);
        if (genre_list_view_ != null)
        {
            genre_list_view_.setOnItemClickListener(list_item_click_listener_);

            GenreAdapter adapter = new GenreAdapter(this, genre_list_);
            genre_list_view_.setAdapter(adapter);
        }

        return fragment_base_view_;
    }

    private void convertListToGenre()
    {
        if (genre_list_ == null) { return; }
        if (genre_map_ == null) { return; }

        // Relies on list order matching list_genre_key_array, as convertGenreToList builds it;
        // every key is rewritten, so unchecking row 2 stores key 2 as false next to the other
        // eleven values.
        for (int i = 0; i < genre_list_.size(); i++)
        {
            genre_map_.put(list_genre_key_array[i], genre_list_.get(i).checked);
        }
    }

    private void convertGenreToList()
    {
        // ジャンルのロード   読み込み失敗時はNULLのまま扱う
        genre_map_ = GenreSettings.loadVisibility(getActivity());
        // A failed load leaves genre_list_ unbuilt and returns.
        if (genre_map_ == null) { return; }

        // ジャンルの表示色リスト
        Map<Integer, Integer> colors = GenreSettings.getGenreColors();

        // ジャンルマップからリストを作成
        genre_list_ = new ArrayList<GenrePrefsFragment.GenreItem>();
        // Genres missing from the saved map stay checked, and missing colours stay 0.
        for (int i = 0; i < list_genre_key_array.length; i++)
        {
            GenreItem genre_item = new GenreItem();

            // ジャンル設定
            {
                Boolean boolean_obj = genre_map_.get(list_genre_key_array[i]);
                if (boolean_obj != null)
                {
                    // マップにある場合のみ
                    genre_item.checked = boolean_obj;
                }
            }

            // ジャンル色設定
            {
                Integer int_obj = colors.get(list_genre_key_array[i]);
                if (int_obj != null)
                {
                    // マップにある場合のみ
                    genre_item.color = int_obj;
                }
            }

            // ジャンルタイトル設定
            {
                genre_item.title = (String) getText(list_genre_title_array[i]);
            }

            genre_list_.add(genre_item);
        }
    }

    /**
     * Row model whose defaults (checked, colour 0) hold whenever the maps lack a key.
     */
    private class GenreItem
    {
        String title = "";
        int color = 0;
        boolean checked = true;
    };

    private static final class GenreAdapter extends ArrayAdapter<GenreItem>
    {
        public GenreAdapter(GenrePrefsFragment fragment, List<GenreItem> list)
        {
            // The base adapter inflates settings_genre_row and fills text_view_title itself;
            // getView then overwrites the title and sets the colour and checkbox.
            super(fragment.getActivity(), R.layout.settings_genre_row, R.id.text_view_title, list);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // レイアウトを取得
            final View v = super.getView(position, convertView, parent);

            // 情報を取得
            final GenreItem genre = getItem(position);

            if (genre != null)
            {
                // Rows whose root is not a LinearLayout are returned as the base adapter built
                // them.
                if (!(v instanceof LinearLayout))
                {
                    return v;
                }

                {
                    final ImageView imageView_color = (ImageView) v.findViewById(R.id.genre_color_image_view);
                    if (imageView_color != null)
                    {
                        imageView_color.setBackgroundColor(genre.color);
                    }
                }

                {
                    final TextView textView_title = (TextView) v.findViewById(R.id.text_view_title);
                    if (textView_title != null)
                    {
                        textView_title.setText(genre.title);
                    }
                }

                {
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box_channel);
                    if (checkBox != null)
                    {
                        // Set on every bind because recycled row views keep the previous row's
                        // checkbox state.
                        checkBox.setChecked(genre.checked);
                    }
                }
            }

            return v;
        }
    }
}
