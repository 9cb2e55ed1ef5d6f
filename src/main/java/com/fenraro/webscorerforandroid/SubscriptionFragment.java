/*
 * Shows a two-row subscription settings list. The first row opens the subscription web page with
 * the stored account credentials, and the second opens the pricing help page in WebViewPanel. Both
 * clicks cast getActivity() to BaseActivity, so the fragment must be hosted by one.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class SubscriptionFragment extends Fragment {
    private ListView listView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_subscription, container, false);

        listView = view.findViewById(R.id.list);
        // Fixed two-row list: year extension and pricing.
        listView.setAdapter(new BaseAdapter() {
            public int getCount() {
                return 2;
            }

            public Object getItem(int i) {
                Resources res = getResources();
                switch (i) {
                    case 0:
                        return res.getString(R.string.buy_year_extension);
                    case 1:
                        return res.getString(R.string.pricing_info);
                    default:
                        return null;
                }
            }

            public long getItemId(int arg0) {
                return arg0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call; convertView is not reused.
                View view = getActivity().getLayoutInflater().inflate(R.layout.listrow_imgright, parent, false);

                TextView rowText = view.findViewById(R.id.rowview);
                rowText.setText((String) getItem(position));

                return view;
            }
        });

        listView.setOnItemClickListener((parent, item, pos, id) -> {
            HashMap<String, Object> map = new HashMap<>();
            // BackButton is put for every row but only reaches WebViewPanel from row 1, since row
            // 0 returns without using the map.
            map.put("BackButton", getResources().getString( R.string.account ) );
            switch ( pos ) {
                case 0:
                    // Row 0 sends the stored account name and password to the subscription page.
                    UrlNavigator navigator = new UrlNavigator((BaseActivity)getActivity());
                    FenraroApplication theApp = FenraroApplication.getInstance();
                    navigator.navigate( FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(),
                            getString(R.string.update_subscription), getString(R.string.settings));

                    return;
                case 1:
                    map.put( "Title", getResources().getString( R.string.Pricing_info ) );
                    map.put( "FileName", HelpResources.keys[14] + ".htm" );
                    map.put( "FileVersion", HelpResources.versions[14] );
                    // Pricing is set here in place of the Subscribe flag that the subscribe screen
                    // sends for the same page.
                    map.put("Pricing", true);
                    ((BaseActivity)getActivity()).startActivity( WebViewPanel.class, 0, map, true);
                    return;
            }

        });

        return view;
    }
}
