/*
 * Holds one row's three item layouts, looked up once by id, so the adapter can bind each slot by
 * index without searching the view tree on every bind.
 */
package ca.talmetia.simons.view.ClothSnapView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import ca.talmetia.simons.R;

public class ClothSnapHolder extends RecyclerView.ViewHolder {

    private LinearLayout[] m_layoutItem = new LinearLayout[3];

    public ClothSnapHolder(View view) {

        super(view);

        m_layoutItem[0] = (LinearLayout) view.findViewById(R.id.list_item1);
        m_layoutItem[1] = (LinearLayout) view.findViewById(R.id.list_item2);
        m_layoutItem[2] = (LinearLayout) view.findViewById(R.id.list_item3);
    }

    /**
     * The index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    public LinearLayout getLayoutItemAt(int p_nIndex) {

        return m_layoutItem[p_nIndex];
    }
}
