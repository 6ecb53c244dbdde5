/*
 * Hosts the main screen: a content frame whose fragment a slide-out menu list swaps, a title image
 * and a menu button. The main view is sized to the display and slid left by 84% of its width to
 * reveal the menu; while the menu is open, a one-shot touch listener on the main view closes it.
 * switchToPage empties the back stack and replaces the content by menu position, while the ticket,
 * character-select and purchase-story screens are pushed onto the back stack. onActivityResult
 * sends purchase results (request codes from 10000 to 29999) and other activity results back into
 * these methods, starting StoryActivity after a purchase.
 */
package com.lanrarex.nekukoi;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanrarex.nekukoi.database.DataBaseAdapter;
import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	/**
	 * Flipped by menuToggle before its animation starts; the animation, the menu button and back
	 * all read it as the target state.
	 */
	boolean menuVisible = false;
	/**
	 * Menu ordinal of the page last shown through switchToPage; name edit never changes it, so it
	 * keeps the page the user returns to.
	 */
	int page = Menu.MenuItemTop.ordinal();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		loadUI();
		// Null only on a fresh launch, so StartActivity is not opened again when the activity is
		// recreated.
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
		}
	}

	private void hiddenMenuButton(boolean hide) {
		if (hide) {
			// INVISIBLE keeps the button's layout space, so the title area does not shift.
			findViewById(R.id.menuImageButton).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.menuImageButton).setVisibility(View.VISIBLE);
		}
	}

	private void menuToggle() {

		// Toggling first makes the animation slide toward the new state.
		menuVisible = !menuVisible;

		final View mainView = findViewById(R.id.mainRelativeLayout);

		Animation menuAnimation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainView.getLayoutParams();
				params.gravity = Gravity.LEFT;
				if (menuVisible) {
					// Opening moves leftMargin from 0 to minus 84% of the width: at width 720,
					// t=0.5 gives -302 and t=1 gives -604. Closing runs from -604 back to 0.
					params.leftMargin = (int) (mainView.getWidth() * 0.84 * (-interpolatedTime));
				} else {
					params.leftMargin = (int) (mainView.getWidth() * 0.84 * (interpolatedTime - 1));
				}
				mainView.setLayoutParams(params);
			}

		};
		// The margin is rewritten on each frame for 300 ms, and the final frame leaves the view at
		// its end position.
		menuAnimation.setDuration(300);
		mainView.startAnimation(menuAnimation);
	}

	enum Menu {
		MenuItemTop, MenuItemMyPage, MenuItemIntroGame, MenuItemIntroChara, MenuItemDiagram, MenuItemGamePlay, MenuItemNameEdit, MenuItemEndPurchase, MenuItemHelp
	};

	public void switchToPage(int index) {
		// Name edit opens a separate activity, so it keeps the back stack and page. Every other
		// index first empties the stack through onBackPressed, which pops one entry per call while
		// the menu is closed.
		if (index != Menu.MenuItemNameEdit.ordinal()) {
			while (getSupportFragmentManager().getBackStackEntryCount() != 0) {
				onBackPressed();
			}
			page = index;
		}
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		ImageView imageView = (ImageView) findViewById(R.id.titleImageView);
		// Cases are Menu ordinals: 2 is MenuItemIntroGame, 4 is MenuItemDiagram with a single
		// image, 5 is MenuItemGamePlay with five images.
		switch (index) {
		case 0:
			fragTran.replace(R.id.contentFrame, new TopFragment());
			imageView.setImageResource(R.drawable.title_logo);
			break;
		case 1:
			fragTran.replace(R.id.contentFrame, new MyPageFragment());
			imageView.setImageResource(R.drawable.title_mypage);
			break;
		case 2:
			fragTran.replace(R.id.contentFrame, new ImageScrollFragment("bg_introduction", 4, false));
			imageView.setImageResource(R.drawable.title_game_intro);
			break;
		case 3:
			fragTran.replace(R.id.contentFrame, new IntroCharacterFragment());
			imageView.setImageResource(R.drawable.title_chara_intro);
			break;
		case 4:
			fragTran.replace(R.id.contentFrame, new ImageScrollFragment("bg_chara_diagram", 1, false));
			imageView.setImageResource(R.drawable.title_chara_intro);
			break;
		case 5:
			fragTran.replace(R.id.contentFrame, new ImageScrollFragment("bg_game_play", 5, false));
			imageView.setImageResource(R.drawable.title_game_play);
			break;
		case 6:
			// This case adds nothing to the transaction, so the commit below leaves the content
			// and title as they are.
			Intent intent = new Intent(this, EditNameActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
			break;
		case 7:
			fragTran.replace(R.id.contentFrame, new PurchaseEndFragment());
			imageView.setImageResource(R.drawable.title_end);
			break;
		case 8:
			// 選択言語のHELP
			String systemLanguage = getResources().getConfiguration().locale.getLanguage();
			String language = Util.getConfigSharedPreferences(this)
					.getString(Util.ConfigKey.language.toString(), systemLanguage);
			String filename = "help";
			// Any language value containing "zh" or "ja" gets help_ plus that enum's name; all
			// others load plain help.html.
			if (language.contains("zh")) {
				filename += "_" + DataBaseAdapter.Language.zh.toString();
			} else if (language.contains("ja")) {
				filename += "_" + DataBaseAdapter.Language.ja.toString();
			}
			String filepath = "file:///android_asset/html/" + filename + ".html";

			fragTran.replace(R.id.contentFrame, new WebFragment(filepath));
			imageView.setImageResource(R.drawable.title_help);
			break;
		}
		fragTran.commit();
		// Shows the menu button again, which switchToTicket and switchToSelectCharacter hide.
		hiddenMenuButton(false);
	}

	public void switchToTicket() {
		// Empties the back stack first, so the ticket screen is the only entry, named "Top"; back
		// pops it and onBackPressed then shows the menu button again.
		while (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			onBackPressed();
		}
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		fragTran.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, android.R.anim.fade_out);
		fragTran.add(R.id.contentFrame, new TicketFragment());
		fragTran.addToBackStack("Top");
		((ImageView) findViewById(R.id.titleImageView)).setImageResource(R.drawable.title_logo);
		fragTran.commit();
		findViewById(R.id.menuImageButton).setVisibility(View.INVISIBLE);
	}

	public void switchToSelectCharacter() {
		while (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			onBackPressed();
		}
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		fragTran.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, android.R.anim.fade_out);
		fragTran.add(R.id.contentFrame, new SelectCharacterFragment());
		fragTran.addToBackStack("Top");
		((ImageView) findViewById(R.id.titleImageView)).setImageResource(R.drawable.title_chara_select);
		fragTran.commit();
		findViewById(R.id.menuImageButton).setVisibility(View.INVISIBLE);
	}

	/**
	 * Pushed onto the current stack without clearing it, so back from the purchase story returns
	 * to character select.
	 */
	public void switchToPurchaseStory(int castID) {
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		fragTran.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, android.R.anim.fade_out);
		fragTran.add(R.id.contentFrame, new PurchaseStoryFragment(castID));
		fragTran.addToBackStack("sel_chara");
		fragTran.commit();
	}

	private void loadUI() {

		// get window size
		Display display = getWindowManager().getDefaultDisplay();
		int width, height;
		// Same API split as in ImageScrollFragment: getSize needs API 13.
		if (Build.VERSION.SDK_INT < 13) {
			width = display.getWidth();
			height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}

		// size main view to the window
		View mainView = findViewById(R.id.mainRelativeLayout);
		// Fixed pixel size, so changing leftMargin in menuToggle moves the view across the screen
		// instead of resizing it.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		mainView.setLayoutParams(params);

		// Consumes touches that no child handles, so they do not fall through to the menu list
		// beneath the main view.
		findViewById(R.id.mainRelativeLayout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// set menuImageButton onClick
		findViewById(R.id.menuImageButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On opening, a touch listener is installed that, on the first touch, restores the
				// plain consuming listener and closes the menu if it is still open. Tapping the
				// visible strip of the main view therefore dismisses the menu.
				if (!menuVisible) {
					final View mainView = findViewById(R.id.mainRelativeLayout);
					mainView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							mainView.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});
							if (menuVisible) menuToggle();
							return true;
						}
					});
				}
				menuToggle();
			}
		});

		// menu list
		/*
		 * menuStringArray の並び順と enum Menu の定義は同じでなければならない
		 */
		Resources r = getResources();
		// The position in this list is used directly as a Menu ordinal by switchToPage.
		String[] menuStringArray = new String[] { r.getString(R.string.top), r.getString(R.string.my_page),
				r.getString(R.string.intro_game), r.getString(R.string.intro_chara), r.getString(R.string.diagram),
				r.getString(R.string.game_play), r.getString(R.string.name_edit), r.getString(R.string.end_purchase),
				r.getString(R.string.help) };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.menu_list_item,
				R.id.titleTextView, menuStringArray);
		((ListView) findViewById(R.id.menuListView)).setAdapter(arrayAdapter);
		((ListView) findViewById(R.id.menuListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking the current page only closes the menu. Name edit leaves the menu open
				// because it opens EditNameActivity on top.
				if (position == page) {
					menuToggle();
				} else {
					if (position != Menu.MenuItemNameEdit.ordinal()) {
						menuToggle();
					}
					switchToPage(position);
				}
			}
		});

		// TopFragmentをいれる（再生成時は復元されたページのまま）
		if (getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
			FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
			fragTran.add(R.id.contentFrame, new TopFragment());
			fragTran.commit();
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu. Next, a non-top page with an empty stack goes to the top
		// page. Otherwise the default back pops an entry or finishes, and the menu button is shown
		// once the stack is empty.
		if (menuVisible) {
			menuToggle();
		} else if (page != Menu.MenuItemTop.ordinal() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			switchToPage(Menu.MenuItemTop.ordinal());
		} else {
			super.onBackPressed();
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				hiddenMenuButton(false);
			}
		}
	}

	Dialog dialog;

	private void startGame(String identifier) {

		// saveDataIdentifier と castID をセットする
		// arrays.xml の ends の位置から、3つごとにキャラ、その中の順番でランクを決める
		Resources res = getResources();
		// The ends array groups identifiers by threes: index 4 gives 4/3=1, kishi, and 4%3=1,
		// good. An unknown identifier gives -1, so -1/3=0 picks kita and -1%3=-1 falls to normal.
		String[] ends = res.getStringArray(R.array.ends);
		int index = Arrays.asList(ends).indexOf(identifier);
		int castID;
		switch (index / 3) {
		case 0:
			castID = BLCast.castID(BLCast.Cast.kita);
			break;
		case 1:
			castID = BLCast.castID(BLCast.Cast.kishi);
			break;
		case 2:
			castID = BLCast.castID(BLCast.Cast.kuzu);
			break;
		case 3:
			castID = BLCast.castID(BLCast.Cast.washi);
			break;
		default:
			castID = BLCast.castID(BLCast.Cast.kita);
			break;
		}
		String rank;
		switch (index % 3) {
		case 0:
			rank = res.getString(R.string.normal);
			break;
		case 1:
			rank = res.getString(R.string.good);
			break;
		case 2:
			rank = res.getString(R.string.best);
			break;
		default:
			rank = res.getString(R.string.normal);
			break;
		}

		// start game
		Intent intent = new Intent(MainActivity.this, StoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("saveDataIdentifier", identifier);
		bundle.putString("rank", rank);
		bundle.putInt("castID", castID);
		intent.putExtras(bundle);
		// Request code 0 lands in the default branch of onActivityResult.
		startActivityForResult(intent, 0);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Used after a first purchase, with castID decoded from the request code; no rank is passed.
	 */
	protected void startGame(String identifier, int castID) {
		Intent intent = new Intent(MainActivity.this, StoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("saveDataIdentifier", identifier);
		bundle.putInt("castID", castID);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		String purchaseData;

		// The ten-thousands digit selects the flow and the rest carries the cast: 10003 is case 1
		// with castID 3.
		switch (requestCode / 10000) {

		case 1:
			if (resultCode == RESULT_OK) {
				try {
					// The purchase JSON's productId becomes the save identifier; a parse error is
					// only printed, and no game starts.
					purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
					String sku = new JSONObject(purchaseData).getString("productId");
					startGame(sku, requestCode % 10000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not the purchase succeeded, so the top page is shown underneath the
			// story.
			switchToPage(Menu.MenuItemTop.ordinal());
			break;

		case 2:

			if (resultCode == RESULT_OK) {

				try {

					// エンド購入済みを保存
					SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(this);
					// Committed before the JSON is parsed, so the flag is set even when parsing
					// fails.
					sharedPreferences.edit().putBoolean(Util.ConfigKey.purchasedEnd.toString(), true).commit();

					// 購入データを取得
					purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
					final String sku = new JSONObject(purchaseData).getString("productId");
					final Resources res = getResources();
					// Looks up an existing save for this product; null means the game starts from
					// scratch.
					final BLSaveData saveData = BLUserState.getInstance(this).saveData(sku);

					if (saveData == null) {

						// セーブデータなしで開始
						startGame(sku);

					} else {

						// セーブデータがあれば最初からか続きからかを選ばせる
						dialog = Util.showAlert(this, res.getString(R.string.had_save_delete_or_continue),
								new String[] { res.getString(R.string.restart), res.getString(R.string.continue_from_saved) },
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// The tag is the button's position: 0 (restart) resets and
										// deletes the save before starting, 1 continues from it.
										int i = (Integer) v.getTag();
										if (i == 0) {
											saveData.reset();
											BLUserState.getInstance(MainActivity.this).deleteSaveData(sku);
										}
										startGame(sku);
									}
								});
						dialog.show();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Runs right away, before the user answers the dialog.
			switchToPage(Menu.MenuItemTop.ordinal());

			break;

		default:

			if (resultCode == RESULT_OK) {
				// Also handles request code 0 from startGame, and any code below 10000 or from
				// 30000 up. Extras choose character select (with an optional purchase story), the
				// ticket screen, or a page index.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (extras.getBoolean("sel_chara")) {
						switchToSelectCharacter();
						// A castID of 0, which is also getInt's default, means no purchase story
						// is pushed.
						if (extras.getInt("castID") != 0) {
							switchToPurchaseStory(extras.getInt("castID"));
						}
						break;
					} else if (extras.getBoolean("ticket")) {
						switchToTicket();
						break;
					}
					// A missing "page" extra reads as 0, the top page.
					switchToPage(extras.getInt("page"));
				}
			}

		}

	}

}
