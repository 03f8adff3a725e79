package ca.talmetia.simons.view.ClothSnapView;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.talmetia.simons.R;
import ca.talmetia.simons.view.HomeActivity;

import com.androidquery.AQuery;

import java.util.ArrayList;

/**
 * Each row shows up to three items from one ClothSnapSet, one per layout slot of ClothSnapHolder.
 */
public class ClothSnapAdapter extends RecyclerView.Adapter<ClothSnapHolder> {

    private HomeActivity m_Parent;
    private ArrayList<ClothSnapSet> m_ClothSnapSetList;

    public ClothSnapAdapter(HomeActivity p_Parent, ArrayList<ClothSnapSet> p_ListItems) {

        m_Parent = p_Parent;
        m_ClothSnapSetList = p_ListItems;
    }

    @Override
    public ClothSnapHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        ViewGroup itemLayoutView = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_set, viewGroup, false);

        ClothSnapHolder listHolder = new ClothSnapHolder(itemLayoutView);

        return listHolder;
    }

    @Override
    public void onBindViewHolder(ClothSnapHolder p_ClothSnapHolder, int p_nPosition) {

        // There are three slots per row, matching the holder's three layouts. Binding stops at the
        // first slot whose price, type or color is null; that slot and the later ones are hidden,
        // so a recycled row shows nothing of the set it held before.
        for (int i = 0; i < 3; i++) {

            final int currentLayoutIndex = i;

            final ClothSnapSet model = m_ClothSnapSetList.get(p_nPosition);

            if (model.getClothPriceAt(i) == null
                    || model.getClothTypeAt(i) == null
                    || model.getClothColorAt(i) == null) {

                for (int j = i; j < 3; j++) {
                    p_ClothSnapHolder.getLayoutItemAt(j).setVisibility(View.INVISIBLE);
                }
                break;
            }
            p_ClothSnapHolder.getLayoutItemAt(i).setVisibility(View.VISIBLE);

            // Image
            ImageView ItemImage = ((ImageView) ((ViewGroup) ((ViewGroup) p_ClothSnapHolder.
                    getLayoutItemAt(i).getChildAt(0)).getChildAt(0))
                    .getChildAt(0));

            // Price, type and size/color number
            TextView sItemPrice = (TextView) p_ClothSnapHolder.getLayoutItemAt(i).getChildAt(1);
            TextView sItemType = (TextView) p_ClothSnapHolder.getLayoutItemAt(i).getChildAt(2);
            TextView sItemColorNb = (TextView) p_ClothSnapHolder.getLayoutItemAt(i).getChildAt(3);

            Typeface tfRegular = Typeface.createFromAsset(m_Parent.getAssets(), "fonts/Lato" +
                    "-Regular.ttf");
            Typeface tfBold = Typeface.createFromAsset(m_Parent.getAssets(), "fonts/Lato-Bold" +
                    ".ttf");

            // The second child of the image group is hidden for items that are not web-only, and
            // shown again for web-only ones.
            if (!model.getWebOnlyAt(i)) {

                ((ViewGroup) ((ViewGroup) p_ClothSnapHolder.getLayoutItemAt(i).getChildAt(0)).
                        getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
            } else {

                ((ViewGroup) ((ViewGroup) p_ClothSnapHolder.getLayoutItemAt(i).getChildAt(0)).
                        getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
            }

            String sCurrentPrice = model.getClothPriceAt(i);

            // A price containing "~" holds two prices. "~" is replaced by a single space, so the
            // lengths match and indices into sCurrentPrice are valid in sSpannedPrice. For
            // example, with "$50.00 ~$30.00" the second part starts at 8, so the gray
            // strikethrough covers 0–6, "$50.00". The second part is looked up from the end, as
            // it may also occur at the start, as "$10" does in "$100 ~$10".
            String[] sCurrentPriceSplit = sCurrentPrice.split("~");

            SpannableString sSpannedPrice = new SpannableString(sCurrentPrice.replace("~", " "));

            // Spans are added only when there are exactly two parts. Text with no "~", or with
            // more than one, is simply bold. A trailing "~" also yields one part, because split
            // drops trailing empty strings.
            if (sCurrentPriceSplit.length == 2) {

                sSpannedPrice.setSpan(new StrikethroughSpan(), 0,
                        sCurrentPrice.lastIndexOf(sCurrentPriceSplit[1]) - 2, 0);

                sSpannedPrice.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                        sCurrentPrice.lastIndexOf(sCurrentPriceSplit[1]) - 2, 0);

                sSpannedPrice.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        sCurrentPrice.length(), 0);
            } else {

                sSpannedPrice.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        sCurrentPrice.length(), 0);
            }

            sItemPrice.setText(sSpannedPrice);
            sItemType.setText(model.getClothTypeAt(i).toUpperCase());
            sItemColorNb.setText(model.getClothColorAt(i).toUpperCase());

            sItemPrice.setTypeface(tfRegular);
            sItemType.setTypeface(tfRegular);
            sItemColorNb.setTypeface(tfBold);

            // An empty image URL clears the ImageView, which may show a recycled row's picture.
            if (!model.getClothImageAt(i).isEmpty()) {

                AQuery aq = new AQuery(m_Parent);

                aq.id(ItemImage).image(model.getClothImageAt(i));
            } else {

                ItemImage.setImageDrawable(null);
            }

            // currentLayoutIndex is a final copy of i, which the click listener needs.
            LinearLayout currentLayout = p_ClothSnapHolder.getLayoutItemAt(currentLayoutIndex);

            // The listener is replaced on every bind, so it always refers to this position's
            // model.
            currentLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Bundle bundleAnalytics = new Bundle();
                    bundleAnalytics.putString("event_category",
                            m_Parent.getResources().getString(R.string.analytics_event_category_menu));
                    bundleAnalytics.putString("event_action",
                            m_Parent.getResources().getString(R.string.analytics_event_action_click));
                    bundleAnalytics.putString("event_label",
                            model.getCategoryNameAt(currentLayoutIndex));

                    // The analytics event is logged before navigating to the product.
                    m_Parent.mAnalyticsService.logEvent("event_tracking", bundleAnalytics);

                    m_Parent.onProduct(model.getItemIdAt(currentLayoutIndex));
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        // A null list is treated as empty.
        return m_ClothSnapSetList != null ?
                m_ClothSnapSetList.size() : 0;
    }
}
