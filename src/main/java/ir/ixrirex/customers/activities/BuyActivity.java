/*
 * Drives a checkout flow for a basket of items through four stacked panels: basket, customer
 * comment, delivery time and final check. Forward buttons move one panel on with a slide
 * animation, and back moves one panel back. From the first panel, back finishes the activity and
 * returns the basket and cafe id as the result. Both list adapters share one basket list, which is
 * filled from the intent, or from preferences when the intent brings none, and saved again on
 * every pause. The payment button sends the order through RetrofitWebServiceNew.setOrder. When no
 * phone number or password is stored, a registration or login fragment covers the screen in
 * frmRoot until its callback reports success.
 */
package ir.ixrirex.customers.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.adapters.BasketAdapter;
import ir.ixrirex.customers.adapters.FinalCheckAdapter;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.fragments.LoginFragment;
import ir.ixrirex.customers.fragments.registrationFragment;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.utilities.FormatHelper;
import ir.ixrirex.customers.utilities.Other;
import ir.ixrirex.customers.utilities.ScreenInfo;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for basket edits and for the login and registration fragments, so those
 * components report back into this activity.
 */
public class BuyActivity extends AppCompatActivity implements BasketAdapter.OnOrderChangeListener, LoginFragment.LoginFrgCallback, registrationFragment.RegistrationFrgCallback
{
	RecyclerView recyclerMain;
	TextView txtTotalPrice, txtTitleBuy,
			txtTotalPriceFinal, txtCafeNameFinal, txtUserNameFinal, txtDeliveryTime, txtPriceToPay;
	EditText edtCustomerComment;
	Button btnRegister, btnComment, btnDelivery, btnPayment;
	ImageView imgBack;
	LinearLayout llBasket, llFinalCheck, llDeliveryTime, llComment;
    ProgressBar prbPayment;
	Activity activity;
	BasketAdapter adapterBasket;
	FinalCheckAdapter adapterFinalCheck;
	RecyclerView recFinalCheck;
	Typeface tf;
	/**
	 * Both adapters are built on this exact list object, so it must only be cleared and refilled,
	 * never reassigned, or the adapters would keep showing a stale list.
	 */
	ArrayList<BasketItemStruct> arrayBasketItems = new ArrayList<BasketItemStruct>();
	SharedPreferences prefs;
	int userId, cafeId;
	/**
	 * Delivery time in minutes. The seek arc keeps it between deliveryTimeMin and deliveryTimeMax
	 * and on a multiple of 5.
	 */
	int deliveryTime = 5, deliveryTimeMax = 60, deliveryTimeMin = 5;
	SeekArc seekArcDelivery;
    LoginFragment frgLogin;
    registrationFragment frgRegistration;
    /**
     * The one overlay fragment currently added to frmRoot, or null when none is shown. Each swap
     * removes it before adding the next one.
     */
    Fragment lastFragment;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		tf = Typeface.createFromAsset(getAssets(), "fonts/medium.ttf");

		activity = this;
		adapterBasket = new BasketAdapter(arrayBasketItems, this);
		recyclerMain = (RecyclerView) findViewById(R.id.recyclerMain);
		txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		llBasket = (LinearLayout) findViewById(R.id.llBasket);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		recyclerMain.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
		recyclerMain.setAdapter(adapterBasket);
		adapterFinalCheck = new FinalCheckAdapter(arrayBasketItems, this);
		recFinalCheck = (RecyclerView) findViewById(R.id.recFinalCheck);
		txtTotalPriceFinal = (TextView) findViewById(R.id.txtTotalPriceFinal);
		txtCafeNameFinal = (TextView) findViewById(R.id.txtCafeNameFinal);
		txtUserNameFinal = (TextView) findViewById(R.id.txtUserNameFinal);
		txtPriceToPay = (TextView) findViewById(R.id.txtPriceToPay);
		txtDeliveryTime = (TextView) findViewById(R.id.txtDeliveryTime);
		txtTitleBuy = (TextView) findViewById(R.id.txtTitleBuy);
		btnComment = (Button) findViewById(R.id.btnComment);
		btnDelivery = (Button) findViewById(R.id.btnDelivery);
		btnPayment = (Button) findViewById(R.id.btnPayment);
		edtCustomerComment = (EditText) findViewById(R.id.edtCustomerComment);
		llFinalCheck = (LinearLayout) findViewById(R.id.llFinalCheck);
		llDeliveryTime = (LinearLayout) findViewById(R.id.llDeliveryTime);
		llComment = (LinearLayout) findViewById(R.id.llComment);
		seekArcDelivery = (SeekArc) findViewById(R.id.seekArcDelivery);
        prbPayment = (ProgressBar) findViewById(R.id.prbPayment);


		recFinalCheck.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
		recFinalCheck.setAdapter(adapterFinalCheck);

		txtTotalPrice.setTypeface(tf);
		btnRegister.setTypeface(tf);
		txtTotalPriceFinal.setTypeface(tf);
		txtCafeNameFinal.setTypeface(tf);
		txtUserNameFinal.setTypeface(tf);
		txtPriceToPay.setTypeface(tf);
		txtDeliveryTime.setTypeface(tf);
		btnComment.setTypeface(tf);
		btnDelivery.setTypeface(tf);
		edtCustomerComment.setTypeface(tf);
		txtTitleBuy.setTypeface(tf);
		btnPayment.setTypeface(tf);

		// The arc angles are set from the same minute bounds that onProgressChanged uses to map
		// progress to minutes.
		initDeliverySeekArc(deliveryTimeMin, deliveryTimeMax, seekArcDelivery);

		imgBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                onGetBack();
			}
		});
		btnRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each forward button does nothing while the basket is empty, so an empty order
				// can never reach the final check or payment.
				if (arrayBasketItems.size() > 0)
				{
					viewHider(llBasket, llComment);
				}
			}
		});
		btnComment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (arrayBasketItems.size() > 0)
				{
					viewHider(llComment, llDeliveryTime);
				}
			}
		});
		btnDelivery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (arrayBasketItems.size() > 0)
				{
					viewHider(llDeliveryTime, llFinalCheck);
				}
			}
		});
		btnPayment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (arrayBasketItems.size() > 0)
				{
					// The user id is read again from Ap.prefs at click time, replacing the value
					// taken from the intent in onResume. It is -1 when no id is stored.
					userId = Ap.prefs.getInt("ir.ixrirex.customers.userId", -1);
					Log.e("userId:" + userId + " cafeId:" + cafeId + " order_time:" + calculateTotalPrice());
                    // The total is computed again here rather than cached, so it matches the
                    // current counts in the basket.
                    RetrofitWebServiceNew.setOrder(userId, cafeId, deliveryTime, edtCustomerComment.getText().toString(), arrayBasketItems, calculateTotalPrice(), prbPayment, BuyActivity.this);

				}
			}
		});
		seekArcDelivery.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener()
		{
			@Override
			public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
			{
				// Progress is mapped linearly onto the minute range and then rounded up. For
				// example, progress 50 gives 50*55/100 = 27.5, which truncates to 27, plus 5 gives
				// 32, which rounds up to 35. Progress 100 gives 55+5 = 60.
				deliveryTime = (int) ((float) progress * (deliveryTimeMax - deliveryTimeMin) / 100f) + deliveryTimeMin;

				// round the deliveryTime up to a multiple of 5
				deliveryTime += (deliveryTime % 5 != 0 ? 5 - deliveryTime % 5 : 0);

				// Any value past the maximum is clamped back to deliveryTimeMax, so the label and
				// the stored value stay in range.
				if (deliveryTime <= deliveryTimeMax)
				{
					txtDeliveryTime.setText("" + deliveryTime);
				}
				else
				{
					txtDeliveryTime.setText("" + deliveryTimeMax);
					deliveryTime = deliveryTimeMax;
					Log.e("ELSE !");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekArc seekArc)
			{

			}
		});
		// The basket is stored in this package-named preferences file, while user id and
		// credentials come from Ap.prefs.
		prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);

		/*******************************************
		 If we don't have an <b>account</b>!
		 ********************************************/
		String phoneNum = Ap.prefs.getString("ir.ixrirex.customers.userPhone", "");
		String pass = Ap.prefs.getString("ir.ixrirex.customers.userPass", "");

		// If either the phone number or the password is empty, the registration fragment is laid
		// over the screen and tracked as lastFragment so later callbacks can remove it.
		if (phoneNum.equals("") || pass.equals(""))
		{
            frgRegistration = new registrationFragment();
            lastFragment = frgRegistration;
            getSupportFragmentManager().beginTransaction().add(R.id.frmRoot, lastFragment).commit();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// On each start, a basket passed by intent replaces the list contents. Clear plus addAll
		// keeps the list object that both adapters hold.
		if (getIntent().hasExtra("basket"))
		{
			arrayBasketItems.clear();
			arrayBasketItems.addAll((ArrayList<BasketItemStruct>) getIntent().getExtras().getSerializable("basket"));
			adapterBasket.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This assumes the intent carries extras. A missing cafeId or userId reads as 0.
		cafeId = getIntent().getExtras().getInt("cafeId");
		userId = getIntent().getExtras().getInt("userId");
		String cafeName = getIntent().getExtras().getString("cafe_name");

		txtTitleBuy.setText(cafeName);

		// Falls back to the basket saved in preferences only when no items came in through the
		// intent.
		// The list object is kept because both adapters hold this same list.
		if (arrayBasketItems == null || arrayBasketItems.size() < 1)
		{
			arrayBasketItems.addAll(loadBasket());
			adapterBasket.notifyDataSetChanged();
		}

		// Only the refreshed total labels matter here, so the returned sum is ignored.
		calculateTotalPrice();
	}

	@Override
	public void onPause()
	{
		// The basket is saved on every pause, so loadBasket can restore it when no basket arrives
		// by intent.
		saveBasket(arrayBasketItems);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
        onGetBack();
	}

    /**
     * On the basket panel this finishes the activity and returns the basket and cafe id. On any
     * later panel it animates back exactly one step. The checks follow the panel order.
     */
    void onGetBack()
    {
        if (llBasket.getVisibility() == View.VISIBLE)
        {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);

            resultIntent.putExtra("basket", arrayBasketItems);
            resultIntent.putExtra("cafeId", cafeId);
            // No fragment is added to the back stack, so the default back handling finishes the
            // activity.
            super.onBackPressed();
        }
        else if (llComment.getVisibility() == View.VISIBLE)
        {
            viewHiderInvert(llComment, llBasket);
        }
        else if (llDeliveryTime.getVisibility() == View.VISIBLE)
        {
            viewHiderInvert(llDeliveryTime, llComment);
        }
        else if (llFinalCheck.getVisibility() == View.VISIBLE)
        {
            viewHiderInvert(llFinalCheck, llDeliveryTime);
        }
    }

	/**
	 * Forces every panel except the outgoing one to GONE, so only one panel can be visible. It
	 * then slides the outgoing panel up by a full screen height while fading it out. When that
	 * ends, the next panel slides up from below into place. Panels are matched by view id.
	 */
	private void viewHider(final View viewAboutToHide, final View viewNext)
	{
		final int translation = ScreenInfo.screen(activity).heightPixels;

		// we should hide all of views except viewAboutToHide
		if (viewAboutToHide.getId() != llBasket.getId())
		{
			llBasket.setVisibility(View.GONE);
		}
		if (viewAboutToHide.getId() != llComment.getId())
		{
			llComment.setVisibility(View.GONE);
		}
		else
		{
			// Leaving the comment panel closes the soft keyboard, which could otherwise stay open
			// over the next panel.
			Other.hideSoftKeyboard(llComment);
		}
		if (viewAboutToHide.getId() != llDeliveryTime.getId())
		{
			llDeliveryTime.setVisibility(View.GONE);
		}
		if (viewAboutToHide.getId() != llFinalCheck.getId())
		{
			llFinalCheck.setVisibility(View.GONE);
		}

		viewAboutToHide.animate().alpha(0).translationY(-translation).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				viewAboutToHide.setVisibility(View.GONE);
				// The offset is reset after hiding, so the panel starts from its normal place when
				// it is shown again.
				viewAboutToHide.setTranslationY(0);

				viewNext.setTranslationY(translation);
				viewNext.setAlpha(0);
				viewNext.setVisibility(View.VISIBLE);
				// The listener is cleared because a view's animator keeps it for later animations.
				// Otherwise this end callback would run again after the incoming slide and start a
				// new transition.
				viewNext.animate().translationY(0).alpha(1).setListener(null);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
	}

	/**
	 * Mirrors viewHider with the offset negated: the outgoing panel slides down and the next panel
	 * comes in from above, which matches moving backwards.
	 */
	private void viewHiderInvert(final View viewAboutToHide, final View viewNext)
	{
		final int translation = -ScreenInfo.screen(activity).heightPixels;

		// we should hide all of views except viewAboutToHide
		if (viewAboutToHide.getId() != llBasket.getId())
		{
			llBasket.setVisibility(View.GONE);
		}
		if (viewAboutToHide.getId() != llComment.getId())
		{
			llComment.setVisibility(View.GONE);
		}
		else
		{
			Other.hideSoftKeyboard(llComment);
		}
		if (viewAboutToHide.getId() != llDeliveryTime.getId())
		{
			llDeliveryTime.setVisibility(View.GONE);
		}
		if (viewAboutToHide.getId() != llFinalCheck.getId())
		{
			llFinalCheck.setVisibility(View.GONE);
		}

		viewAboutToHide.animate().alpha(0).translationY(-translation).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				viewAboutToHide.setVisibility(View.GONE);
				viewAboutToHide.setTranslationY(0);

				viewNext.setTranslationY(translation);
				viewNext.setAlpha(0);
				viewNext.setVisibility(View.VISIBLE);
				// The listener is cleared here for the same reason as in viewHider.
				viewNext.animate().alpha(1).translationY(0).setListener(null);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}
		});
	}

	@Override
	public void onOrderChanged(BasketItemStruct basketItemStruct)
	{
		// After any basket edit, the totals are recomputed and the final check list is redrawn
		// from the shared list.
		Log.e("onOrderChanged");
		calculateTotalPrice();
		adapterFinalCheck.notifyDataSetChanged();
	}

	/**
	 * Sums price times count over all items, with discountPercent not applied. For example,
	 * 12000×2 plus 5000×1 gives 29000. It writes that sum to all three total labels and returns
	 * it.
	 */
	int calculateTotalPrice()
	{
		int totalPrice = 0;
		for (int cnt = 0; cnt < arrayBasketItems.size(); cnt++)
		{
			int count = arrayBasketItems.get(cnt).count;
			totalPrice += arrayBasketItems.get(cnt).price * count;
		}

		String currencyStr = getResources().getString(R.string.label_currency);
		// The basket total and the amount to pay carry the currency label, while the final-check
		// total shows the number alone.
		txtTotalPrice.setText(FormatHelper.toPersianNumberWithComma("" + totalPrice) + currencyStr);
		txtTotalPriceFinal.setText(FormatHelper.toPersianNumberWithComma("" + totalPrice));
		txtPriceToPay.setText(FormatHelper.toPersianNumberWithComma("" + totalPrice) + currencyStr);

		return totalPrice;
	}

	/**
	 * Builds the JSON by hand. Only the name goes through JSONObject.quote. The numbers are
	 * written as strings, which JSONObject.getInt in loadBasket parses back to ints. An empty
	 * basket is stored as "[]".
	 */
	void saveBasket(ArrayList<BasketItemStruct> arrayBasketItems)
	{
		// Builds the JSON text by concatenating strings. For example, an item with id 3 and count
		// 2 becomes {"order_code":"3",…,"count":"2",…}.
		String str = "[";
		for (int cnt = 0; cnt < arrayBasketItems.size(); cnt++)
		{
			BasketItemStruct temp = arrayBasketItems.get(cnt);
			if (cnt > 0)
				str += ",";
			str +=
					"{\"order_code\":\"" + temp.id + "\"," +
							"\"name\":" + JSONObject.quote(temp.name) + "," +
							"\"price\":\"" + temp.price + "\"," +
							"\"count\":\"" + temp.count + "\"," +
							"\"discountPercent\":\"" + temp.discountPercent + "\"," +
							"\"size\":\"" + temp.size + "\"}";
		}
		str += "]";
		Log.e(str);
		// apply writes in the background, so the call returns before the data reaches disk.
		prefs.edit().putString("ir.ixrirex.customers.order", str).apply();
	}

	/**
	 * Reads the saved JSON back into a new list. With nothing stored, the default "" makes
	 * JSONArray throw, so an empty list is returned. A malformed entry stops the loop, and the
	 * items parsed before it are kept.
	 */
	ArrayList<BasketItemStruct> loadBasket()
	{
		ArrayList<BasketItemStruct> arrayBasketItems = new ArrayList<BasketItemStruct>();
		try
		{
			JSONArray jArray = new JSONArray(prefs.getString("ir.ixrirex.customers.order", ""));
			for (int cnt = 0; cnt < jArray.length(); cnt++)
			{
				JSONObject jObject = jArray.getJSONObject(cnt);
				BasketItemStruct item = new BasketItemStruct();
				// getInt parses the quoted numbers written by saveBasket, such as "3", back to
				// ints.
				item.id = jObject.getInt("order_code");
				item.name = jObject.getString("name");
				item.price = jObject.getInt("price");
				item.count = jObject.getInt("count");
				item.size = jObject.getString("size");
				item.discountPercent = jObject.getInt("discountPercent");
				arrayBasketItems.add(item);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return arrayBasketItems;
	}

	/**
	 * @param startMinute - start of color band, the shortest delivery time in minutes
	 * @param endMinute   - end of color band, the longest delivery time in minutes
	 * @param seekArc     - the delivery time seekArc to set up
	 */
	private void initDeliverySeekArc(int startMinute, int endMinute, SeekArc seekArc)
	{
		// Uses 6 degrees per minute (360/60), so minutes sit like a clock face. With bounds 5 and
		// 60, the arc starts at 30 degrees and sweeps 330 degrees.
		seekArc.setStartAngle(6 * startMinute);
		seekArc.setSweepAngle(6 * (endMinute - startMinute));
		seekArc.setRoundedEdges(true);
		seekArc.setArcWidth(20);
		seekArc.setProgressWidth(18);
	}

    @Override
    public void onLoggedInListener(int status)
    {
        Log.e("b8 login listener!");
        // Only status 1 removes the overlay. Any other status leaves the login fragment in place.
        if (status == 1 && lastFragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
            lastFragment = null;
        }
    }

    @Override
    public void onRegisterBtnClickListener()
    {
        // Swaps the overlay for a new registration fragment. The removal and the add are two
        // separate transactions, committed in that order.
        frgRegistration = new registrationFragment();
        if (lastFragment != null)
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
        lastFragment = frgRegistration;
        getSupportFragmentManager().beginTransaction().add(R.id.frmRoot, lastFragment).commit();
    }

    @Override
    public void onRegisterListener(int result)
    {
        // A result of 1 removes the overlay. Any other value keeps the registration fragment
        // shown.
        if (result == 1 && lastFragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
            lastFragment = null;
        }
    }

    @Override
    public void onLoginBtnClicked()
    {
        // Swaps the overlay for a new login fragment, in the same remove-then-add order as the
        // registration swap.
        frgLogin = new LoginFragment();
        if (lastFragment != null)
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
        lastFragment = frgLogin;
        getSupportFragmentManager().beginTransaction().add(R.id.frmRoot, lastFragment).commit();
    }
}
