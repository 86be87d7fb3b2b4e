/*
 * Loads the whole items table into a list once, in onCreate, and closes the database before any
 * row is drawn. The adapter and the click listener both index that same list, so a row's position
 * picks the item it shows and the one it opens. Rows saved after the activity is created do not
 * appear until it is created again. Picasso fetches each row's picture from the stored image
 * address and sets it on the row's ImageView.
 */
package su.selritix.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import su.selritix.app.DBOpen;
import su.selritix.app.R;
import su.selritix.app.items.ItemDB;

/**
 * The items of the questions shown so far, newest first; tapping one opens its page.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        final ArrayList<ItemDB> items = new ArrayList<>();
        DBOpen dbOpen = new DBOpen(this);
        SQLiteDatabase db = dbOpen.getReadableDatabase();
        // The column order fixes the indexes read below: 0 id, 1 title, 2 image, 3 url. Descending
        // id puts the last row saved at position 0.
        Cursor cursor = db.query("items", new String[]{"id", "title", "image", "url"}, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            items.add(new ItemDB(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        dbOpen.close();

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<ItemDB>(this, R.layout.item_history, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is refilled in place, so the layout is inflated only for a
                // row slot's first use.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_history, parent, false);
                ItemDB item = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
                Picasso.with(HistoryActivity.this).load(item.getImage()).into((ImageView) view.findViewById(R.id.image));
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The page opens in whichever app the system resolves for the url, outside this
                // app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getUrl())));
            }
        });
    }
}
