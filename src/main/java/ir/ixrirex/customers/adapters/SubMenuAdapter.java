/*
 * Binds a list of SubMenuStruct into RecyclerView rows and hands chosen items to the host through
 * AddToCartListener. onBindViewHolder resets each recycled row from its item: category 5 hides the
 * cup picker, and item.selectedSizeId checks the matching radio button and raises its cup image. A
 * size click animates the cup images and writes the size back into the item through changeCupSize,
 * so a rebound row shows the same choice. The add button requires a checked size, or category 5,
 * before it slides the detail panel away and calls addToCart.
 */
package ir.ixrirex.customers.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.structs.SubMenuStruct;
import ir.ixrirex.customers.utilities.FormatHelper;
import ir.ixrirex.customers.utilities.ScreenInfo;

import java.util.ArrayList;

/**
 * Binds sub-menu items into rows. Each row has a name, a price, an optional cup-size picker and an
 * add-to-cart button. The constructor casts the activity to AddToCartListener, so the host
 * activity must implement it or construction throws ClassCastException.
 */
public class SubMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, not copied; onBindViewHolder reads it by position and getItemCount
     * reports its size.
     */
    private ArrayList<SubMenuStruct> mDataset;
    Activity currentActivity;
    /**
     * Read only by clearLastItem, which does nothing while lastHolder is null.
     */
    ViewHolderItems lastHolder;
    SubMenuStruct lastSelectedItem;
    /**
     * Its density turns the dp offsets below into pixels; for example, at density 2 an offset of
     * 64 becomes 128 px.
     */
    DisplayMetrics disp ;
    private AddToCartListener mListener;

    public SubMenuAdapter(ArrayList<SubMenuStruct> myDataset, Activity activity) {
        this.mDataset = myDataset;
        currentActivity = activity;
        this.disp = ScreenInfo.screen(activity);
        this.mListener = (AddToCartListener)activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolderItems(inflater.inflate(R.layout.item_sub_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolderItems holder = (ViewHolderItems) viewHolder;
        // holder and item are final so the click listeners below can capture the row and item
        // bound at this moment.
        final SubMenuStruct item = mDataset.get(position);

        holder.txtName.setText(item.name);
        // item.price + "" turns the number into text before FormatHelper formats it; the
        // R.string.tmn text follows after a space.
        holder.txtPrice.setText(FormatHelper.toPersianNumberWithComma(item.price + "") + " " + currentActivity.getString(R.string.tmn));
        // The same category value 5 also lets btnAddToCart skip its size check.
        if(item.category_id == 5)
            holder.llCups.setVisibility(View.GONE);
        else
            holder.llCups.setVisibility(View.VISIBLE);
        // A recycled row may still be hidden, faded and shifted from an earlier add animation, so
        // the panel is restored on every bind.
        holder.llDetail.setVisibility(View.VISIBLE);
        holder.llDetail.setAlpha(1f);
        holder.llDetail.setTranslationY(0);
        // equals is called on the literal, so a null or unknown selectedSizeId leaves all three
        // buttons unchecked.
        holder.rdoSmall.setChecked("small".equals(item.selectedSizeId));
        holder.rdoMedium.setChecked("medium".equals(item.selectedSizeId));
        holder.rdoLarge.setChecked("large".equals(item.selectedSizeId));
        // The selected cup sits at 25, 15 or 10 dp and the others at 64 dp, the same end points
        // the click animations use; at density 3 with "medium" selected, the medium cup sits at 45
        // px and the other two at 192 px.
        holder.imgBackSmall.setTranslationY(disp.density * ("small".equals(item.selectedSizeId) ? 25 : 64));
        holder.imgBackMedium.setTranslationY(disp.density * ("medium".equals(item.selectedSizeId) ? 15 : 64));
        holder.imgBackLarge.setTranslationY(disp.density * ("large".equals(item.selectedSizeId) ? 10 : 64));

        // Tapping the row itself adds the item right away, with no size check, unlike
        // btnAddToCart.
        holder.llMainSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.addToCart(item);
                }
            }
        });

        // Each size click unchecks the other two buttons by hand, lowers their cups to 64 dp over
        // 500 ms, raises its own cup over 1200 ms after a 100 ms delay, and stores the size in the
        // item.
        holder.rdoLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.rdoSmall.setChecked(false);
                holder.rdoMedium.setChecked(false);
                holder.imgBackSmall.animate().translationY(disp.density * 64).setDuration(500);
                holder.imgBackMedium.animate().translationY(disp.density * 64).setDuration(500);
                holder.imgBackLarge.animate().translationY(disp.density * 10).setDuration(1200).setStartDelay(100);
                changeCupSize("large", item);
            }
        });
        holder.rdoMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.rdoSmall.setChecked(false);
                holder.rdoLarge.setChecked(false);
                holder.imgBackLarge.animate().translationY(disp.density * 64).setDuration(500);
                holder.imgBackSmall.animate().translationY(disp.density * 64).setDuration(500);
                holder.imgBackMedium.animate().translationY(disp.density * 15).setDuration(1200).setStartDelay(100);
                changeCupSize("medium", item);
            }
        });
        holder.rdoSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                holder.rdoMedium.setChecked(false);
                holder.rdoLarge.setChecked(false);
                holder.imgBackMedium.animate().translationY(disp.density * 64).setDuration(500);
                holder.imgBackLarge.animate().translationY(disp.density * 64).setDuration(500);
                holder.imgBackSmall.animate().translationY(disp.density * 25).setDuration(1200).setStartDelay(100);
                changeCupSize("small", item);
            }
        });

        holder.btnAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The check reads the radio buttons' current state rather than
                // item.selectedSizeId.
                if( item.category_id == 5 || holder.rdoSmall.isChecked() || holder.rdoMedium.isChecked() || holder.rdoLarge.isChecked()) {
                    // The panel fades out while moving up by its own height, and becomes GONE when
                    // the animation ends; the next bind of this row restores it.
                    holder.llDetail.animate()
                            .alpha(0.0f)
                            .translationY(-holder.llDetail.getHeight())
                            .setDuration(300)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    holder.llDetail.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                    // The message is the item name, then the label from getSelectedSize, then a
                    // fixed suffix; for category 5 with no size checked, the label is empty.
                    Toast.makeText(holder.llDetail.getContext(), item.name + getSelectedSize(holder) + " " + "به سبد خرید افزوده شد. ", Toast.LENGTH_SHORT).show();
                    if(mListener != null){
                        mListener.addToCart(item);
                    }
                }
                else{
                    // Nothing is added when no size is checked; only the toast is shown.
                    Toast.makeText(holder.llDetail.getContext(), "هیچ موردی انتخاب نشده", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks in the order large, medium, small and returns the parenthesised label of the first
     * checked one, or "" when none is checked.
     */
    private String getSelectedSize(ViewHolderItems holder){
        return  holder.rdoLarge.isChecked() ? "(بزرگ)" :
                holder.rdoMedium.isChecked() ? "(متوسط)" :
                holder.rdoSmall.isChecked() ? "(کوچک)" : "";
    }

    /**
     * Resets the row held in lastHolder: hides its panel, restores the primary_deep background,
     * unchecks the three sizes and marks the item's detail closed. It leaves selectedSizeId
     * unchanged, so a later bind of that item checks its stored size again.
     */
    public void clearLastItem(){
        if(lastHolder != null){
            lastSelectedItem.isDetailOpen = false;
            lastHolder.llDetail.setAlpha(0);
            lastHolder.llDetail.setTranslationY(-lastHolder.llDetail.getHeight());
            lastHolder.llMainSub.setBackgroundColor(currentActivity.getResources().getColor(R.color.primary_deep));
            lastHolder.llDetail.setVisibility(View.GONE);
            lastHolder.rdoLarge.setChecked(false);
            lastHolder.rdoMedium.setChecked(false);
            lastHolder.rdoSmall.setChecked(false);
        }
    }

    /**
     * The size goes into the item, not the holder, because onBindViewHolder rebuilds the radio
     * buttons and cup offsets from item.selectedSizeId.
     */
    private void changeCupSize(String cupSize , SubMenuStruct item){
        item.selectedSizeId = cupSize ;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolderItems extends RecyclerView.ViewHolder {
        /**
         * Uses the outer currentActivity, which is why this holder is an inner class; every holder
         * created loads its own Typeface from assets.
         */
        Typeface tf = Typeface.createFromAsset(currentActivity.getAssets(), "fonts/medium.ttf" );
        public TextView txtName, txtPrice;
        public ImageView imgBackSmall , imgBackMedium , imgBackLarge;
        public RadioButton rdoSmall , rdoMedium , rdoLarge;
        public LinearLayout llDetail , llMainSub , llRootSub , llCups;
        public Button btnAddToCart ;

        public ViewHolderItems(View view) {
            super(view);
            txtName = (TextView) view.findViewById(R.id.txt_name);
            txtPrice = (TextView) view.findViewById(R.id.txt_price);
            imgBackSmall = (ImageView)view.findViewById(R.id.img_back_small_size);
            imgBackMedium = (ImageView)view.findViewById(R.id.img_back_medium_size);
            imgBackLarge = (ImageView)view.findViewById(R.id.img_back_large_size);
            rdoSmall = (RadioButton)view.findViewById(R.id.rdo_small);
            rdoMedium = (RadioButton)view.findViewById(R.id.rdo_medium);
            rdoLarge = (RadioButton)view.findViewById(R.id.rdo_large);
            btnAddToCart = (Button)view.findViewById(R.id.btn_add_to_cart);
            llDetail = (LinearLayout)view.findViewById(R.id.ll_detail);
            llMainSub = (LinearLayout)view.findViewById(R.id.ll_main_sub);
            llRootSub = (LinearLayout)view.findViewById(R.id.ll_root_sub);
            llCups = (LinearLayout)view.findViewById(R.id.ll_cup);

            txtName.setTypeface(tf);
            txtPrice.setTypeface(tf);
            rdoSmall.setTypeface(tf);
            rdoMedium.setTypeface(tf);
            rdoLarge.setTypeface(tf);
            btnAddToCart.setTypeface(tf);
        }
    }

    /**
     * The host receives the item either from a row tap or from an add-button press that passes the
     * size check.
     */
    public interface AddToCartListener {
        void addToCart(SubMenuStruct item);
    }
}
