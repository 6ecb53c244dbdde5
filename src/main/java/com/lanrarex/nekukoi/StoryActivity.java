/*
 * Runs the story screen, a visual-novel player that steps through BLMessage entries from
 * StoryManager. It draws backgrounds, character images, the speaker name and typed-out lines, and
 * handles scene, choice and end messages. onCreate binds the views (loadView), wires the buttons
 * (loadUI) and applies the stored speed and vibration. A LoadStory task then positions the story,
 * and its onPostExecute shows the first message. Each advance goes through displayNextAnimated to
 * displayMessage, which also writes progress into the shared BLSaveData and BLUserState. The
 * config, history and choice panels are added as the top child of contentFrame and removed as its
 * last child, with the bottom buttons disabled while one is open.
 */
package com.lanrarex.nekukoi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanrarex.nekukoi.database.DataBaseAdapter;
import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLCast.Cast;
import com.lanrarex.nekukoi.models.BLMessage;
import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;
import me.grantland.widget.AutofitTextView;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.IabHelper.QueryInventoryFinishedListener;
import com.lanrarex.nekukoi.util.IabResult;
import com.lanrarex.nekukoi.util.Inventory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the ViewFactory for the background ImageSwitcher, through makeView.
 */
public class StoryActivity extends Activity implements ViewSwitcher.ViewFactory {

	/**
	 * There are five image layers: the background plus four character positions. The up and middle
	 * layers share the center slot, and a normal line fills one of them and empties the other.
	 */
	private ImageView bgImageView, middleImageView, leftImageView, rightImageView, upImageView;
	private TextView nameTextView;
	/**
	 * Custom view that types out lines. Its character delay comes from setMessageSpeed, and
	 * isAnimating/skipAnimate let a tap finish a line before the story advances.
	 */
	private TypeWriterTextView messageTextView;
	StoryManager storyManager;
	BLSaveData saveData;
	BLUserState userState;
	/**
	 * The message last passed to displayMessage. It serves as the previous message for the chapter
	 * and background comparisons, and it is read again inside the fade-out callback.
	 */
	BLMessage currentMessage;
	/**
	 * Key of the save slot from the launching intent. It is also passed as the product ID in the
	 * billing inventory query.
	 */
	private String saveDataIdentifier;
	/**
	 * Holds whichever alert or progress dialog was assigned last. Several paths overwrite it, so
	 * it refers only to the most recent one.
	 */
	private Dialog dialog;
	/**
	 * Copy of the vibration preference, set by setVibe. playVibe runs only when this and the
	 * message's vibration flag are both true.
	 */
	private boolean hasVibe;
	private String lastName, firstName;
	/**
	 * True while a choice panel is open. Until a branch is confirmed, displayMessage returns at
	 * once and the back key is ignored.
	 */
	private boolean inChoice;
	/**
	 * Positions the story off the UI thread behind the progress dialog, then shows the first
	 * message on the UI thread.
	 */
	private class LoadStory extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// A rank extra means jumping to that rank's chapter. loadSaveData runs afterwards and,
			// for a stored non-prologue save, moves to the saved line instead.
			Bundle bundle = StoryActivity.this.getIntent().getExtras();
			if(bundle.getString("rank") != null){
				loadGame(bundle.getInt("castID"), bundle.getString("rank"));
			}
			
			StoryActivity.this.loadSaveData();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			dialog = null;
			// Animation is off for the first message, so the line appears in full at once.
			StoryActivity.this.displayNextAnimated(false);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must come before loadView, which finds the views by ID.
		setContentView(R.layout.activity_story);
		Bundle bundle = this.getIntent().getExtras();
		SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(this);
		// These are the player's chosen names, substituted into each displayed message by
		// replaceName. They are empty strings when never set.
		lastName = sharedPreferences.getString(Util.ConfigKey.last_name.toString(), "");
		firstName = sharedPreferences.getString(Util.ConfigKey.first_name.toString(), "");
		storyManager = StoryManager.getInstance(this);
		// The timelines must be loaded before LoadStory and loadSaveData move through them.
		storyManager.loadTimelines(bundle.getInt("castID"));
		userState = BLUserState.getInstance(this);
		saveDataIdentifier = bundle.getString("saveDataIdentifier");
		dialog = null;
		inChoice = false;


		// load view
		this.loadView();

		// load viewUI
		this.loadUI();

		// a story starts with the stored speed and vibration (on by default)
		View configView = LayoutInflater.from(this).inflate(R.layout.config, null, false);
		// The config view is inflated only so that setMessageSpeed and setVibe have buttons to
		// paint. It is never shown, but the calls set the text delay and hasVibe and write the
		// preferences back. They must follow loadView, which assigns messageTextView.
		setMessageSpeed(configView, sharedPreferences.getString(Util.ConfigKey.speed.toString(), ""));
		setVibe(configView, sharedPreferences.getBoolean(Util.ConfigKey.vibe.toString(), true));

		//load save data
		this.loadSaveData();
	
		// The progress dialog is kept in the shared dialog field so that LoadStory can dismiss it.
		dialog = ProgressDialog.show(this, "", "Now Loading...", true);
		new LoadStory().execute();
	
		// Casts other than the prologue can read images from the .nekukoi folder on external
		// storage. When that folder is missing, the Download screen is opened over the story.
		if(bundle.getInt("castID") != BLCast.castID(Cast.prologue) && !hadDownload()){
			Intent intent = new Intent(this, Download.class);
			this.startActivity(intent);
			this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
	}

	void toggleStoryController(boolean show) {
		// INVISIBLE rather than GONE keeps the header and footer taking up space, so the content
		// does not shift when they are toggled.
		int visibility = show ? View.VISIBLE : View.INVISIBLE ;
		findViewById(R.id.headerLayout).setVisibility(visibility);
		findViewById(R.id.footerFrameLayout).setVisibility(visibility);
	}

	void setMessageSpeed(View configView, String speed) {
		SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(this);
		int characterDelay;
		// Any value other than slow or fast, including the empty default, selects normal. The
		// delay passed to setCharacterDelay is 35 for slow, 25 for normal and 15 for fast.
		if(speed.equals("slow")){
			((ImageButton)configView.findViewById(R.id.speedSlowImageButton)).setImageResource(R.drawable.btn_slow);
			((ImageButton)configView.findViewById(R.id.speedNormalImageButton)).setImageResource(R.drawable.btn_normal_disabled);
			((ImageButton)configView.findViewById(R.id.speedFastImageButton)).setImageResource(R.drawable.btn_fast_disabled);
			characterDelay = 35;
		}
		else if(speed.equals("fast")){
			((ImageButton)configView.findViewById(R.id.speedSlowImageButton)).setImageResource(R.drawable.btn_slow_disabled);
			((ImageButton)configView.findViewById(R.id.speedNormalImageButton)).setImageResource(R.drawable.btn_normal_disabled);
			((ImageButton)configView.findViewById(R.id.speedFastImageButton)).setImageResource(R.drawable.btn_fast);
			characterDelay = 15;
		}else{
			((ImageButton)configView.findViewById(R.id.speedSlowImageButton)).setImageResource(R.drawable.btn_slow_disabled);
			((ImageButton)configView.findViewById(R.id.speedNormalImageButton)).setImageResource(R.drawable.btn_normal);
			((ImageButton)configView.findViewById(R.id.speedFastImageButton)).setImageResource(R.drawable.btn_fast_disabled);
			characterDelay = 25;
		}
		// commit writes the preference synchronously, before the method returns.
		sharedPreferences.edit().putString(Util.ConfigKey.speed.toString(), speed).commit();

		messageTextView.setCharacterDelay(characterDelay);
	}
	
	void setVibe(View configView, boolean vibe) {
		SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(this);
		
		if(vibe){
			((ImageButton)configView.findViewById(R.id.vibeOnImageButton)).setImageResource(R.drawable.btn_on);
			((ImageButton)configView.findViewById(R.id.vibeOffImageButton)).setImageResource(R.drawable.btn_off_disabled);
		}else{
			((ImageButton)configView.findViewById(R.id.vibeOnImageButton)).setImageResource(R.drawable.btn_on_disabled);
			((ImageButton)configView.findViewById(R.id.vibeOffImageButton)).setImageResource(R.drawable.btn_off);
		}
		hasVibe = vibe;
		// Both the painted buttons and hasVibe follow the argument, and the stored value is
		// rewritten even when it is unchanged.
		sharedPreferences.edit().putBoolean(Util.ConfigKey.vibe.toString(), vibe).commit();
	}

	/**
	 * Advances one message. When moveNext reports false, the story is reset and moved to its first
	 * message, so running off the end wraps around to the start.
	 */
	void displayNextAnimated(boolean animated) {
		BLMessage preMessage = this.storyManager.getCurrentMessage();
		if (!this.storyManager.moveNext()) {
			this.storyManager.reset();
			this.storyManager.moveNext();
		}
		BLMessage curMessage = this.storyManager.getCurrentMessage();

		// When the step crossed into a different act and the previous message names a positive
		// next act, the position jumps to that act instead of the stored successor. A next act of
		// 0 or less keeps the natural order.
		if(preMessage != null && preMessage.getActNo() != curMessage.getActNo() && preMessage.getNextActNo() > 0){
			this.storyManager.moveToAct(preMessage.getNextActNo());
		}
		// The current message is read again because moveToAct may have changed it.
		this.displayMessage(this.storyManager.getCurrentMessage(), animated);
	}

	/**
	 * Renders one message by its type. A '*' message stops early, 'end' runs the ending and
	 * continuation flow, 'scene' shows a title card, 'choice' opens the branch panel, and any
	 * other type draws a normal line with its images.
	 */
	void displayMessage(BLMessage msg, Boolean animated) {

		if(inChoice) return;
		
		// On the first call there is no previous message, so msg is compared with itself and the
		// chapter and background checks see no change.
		final BLMessage preMessage = currentMessage==null ? msg : currentMessage ;
		final Resources res = getResources();
		currentMessage = msg;

		// Entering a new chapter clears the history log, so the history panel covers only the
		// current chapter.
		if(preMessage.getChapterNo()!=msg.getChapterNo()){
			storyManager.clearHistory();
		}

		// title
		if (msg.getType().equals("*")) {
			// Title-type messages return before anything is saved or added to history.
			return;
		}
		
		// This is compared before setChapterNo overwrites the chapter, so the act history restarts
		// only on a chapter change.
		if (saveData.getChapterNo() != msg.getChapterNo()){
			saveData.resetActHistory();
		}

		//save message history and chapter and act history

		saveData.setChapterNo(msg.getChapterNo());
		saveData.setActNo(msg.getActNo(), msg.getTimeLineID());
		saveData.addActHistory(msg.getActNo());
		userState.updateSaveData(saveData);
		// Names are replaced before the message goes into history, so the history panel shows the
		// player's names too.
		msg.replaceName(firstName, lastName);
		storyManager.appendHistoryMessage(msg);

		if (msg.getType().equals("end")) {

			// A prologue end returns straight to character selection, with no ending alert.
			if(storyManager.getCast() == BLCast.castID(Cast.prologue)){
				backToCharaPurchase();
				return;
			}

			String rank = "";

			final String nickname = this.storyManager.nicknameOfCast(msg.getCastID());

			// Ending chapter 1 of any cast except kuzu checks whether this slot's product was
			// bought. Setup and query both run asynchronously, and the alert appears only when the
			// query succeeds and finds no purchase.
			if (msg.getChapterNo()==1  && msg.getCastID() != BLCast.castID(Cast.kuzu)) {


				QueryInventoryFinishedListener mQueryInventoryFinishedListener = new QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inv) {
						// A failed query shows nothing, leaving the player on the end message.
						if (result.isFailure()) {
						}
						else {
							if(!inv.hasPurchase(StoryActivity.this.saveDataIdentifier)){
								String message = res.getString(R.string.used_ticket_continue_purchase);
								String[] buttonTitles = new String[]{
										res.getString(R.string.purchase_next), 
										res.getString(R.string.back_to_top)};
								
								StoryActivity.this.dialog = Util.showAlert(StoryActivity.this, message, buttonTitles, 
										new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Util.showAlert buttons carry their index as a tag: here
										// 0 is purchase and 1 is back to top.
										int which = (Integer)v.getTag();
										if(which == 0){
											backToCharaPurchase(getIntent().getExtras().getInt("castID"));
										}
										else if(which == 1){
											// タイトルに戻る
											backToMain(MainActivity.Menu.MenuItemTop.ordinal());
										}
									}
								});
								StoryActivity.this.dialog.show();
							}
							
						}
					}
				};
				
				String base64EncodedPublicKey = getResources().getString(R.string.base64EncodedPublicKey);
				final IabHelper iabHelper = new IabHelper(StoryActivity.this, base64EncodedPublicKey);
				iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			           public void onIabSetupFinished(IabResult result) {
			              if (!result.isSuccess()) {
			                 // Something went wrong
			            	  Log.d(StoryActivity.this.getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
			              }
			              else{
				              // The save identifier is the only SKU queried.
				              List<String> additionalSkuList = new ArrayList<String>();
		
				              additionalSkuList.add(StoryActivity.this.saveDataIdentifier);
				              iabHelper.queryInventoryAsync(true, additionalSkuList, mQueryInventoryFinishedListener);
			              }
			           }
			        });        


			} else {

				// Other ends read the rank stored for the chapter. An ending is shown only when
				// there is a rank and a nickname and no further story in this chapter.
				rank = this.storyManager.rankOfChapter(msg.getChapterID());
				
				boolean hasNextStory = this.storyManager.hasNextStoryForChapter(msg.getChapterID());
								
				if(!rank.isEmpty() && !nickname.isEmpty() && !hasNextStory){
					
					// This is captured before achieveEndID and achieveTicketWithEndID run, so the
					// later canPlay check can tell whether this clear is what made washi playable.
					boolean canPlayWashimi = this.userState.canPlay(BLCast.Cast.washi.toString());
					
					String endID = this.userState.endIDWith(nickname, rank);
					boolean endAchieved = this.userState.achieveEndID(endID);
					boolean ticketAchieved = this.userState.achieveTicketWithEndID(endID);
					
					String message = res.getString(R.string.story_clear);
					String endText = "";

					if(rank.equals("normal")){
						endText = res.getString(R.string.normal_end);
					}else if(rank.equals("good")){
						endText = res.getString(R.string.good_end);
					}else if(rank.equals("best")){
						endText = res.getString(R.string.best_end);
					}
					
					// sとパーフェクトを獲得
					if(this.userState.numberOfClearedCharacters()==4 && endAchieved && !this.userState.achievedStills().contains("s_complete")){

						this.userState.achieveStill("s_complete");
						message = endText + message + "\n\n" + res.getString(R.string.got_complete_still);
						String[] buttonTitles = new String[]{
								res.getString(R.string.to_my_page), 
								res.getString(R.string.end_purchase)};
						
						Util.showAlert(this, message, buttonTitles, 
								new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int which = (Integer)v.getTag();
								if(which == 0){
									backToMain(MainActivity.Menu.MenuItemMyPage.ordinal());
								}
								else if(which == 1){
									backToMain(MainActivity.Menu.MenuItemEndPurchase.ordinal());
								}
							}
						}).show();
						
						return;
					}
					
					
					// 輪しみを獲得
					if(!canPlayWashimi && this.userState.canPlay(BLCast.Cast.washi.toString())){
						
						if(ticketAchieved){
							message = endText + message + res.getString(R.string.got_free_ticket)+"\n\n"
									+ res.getString(R.string.washi_unlock);						
						}else{
							message = endText + message + "\n\n"
									+ res.getString(R.string.washi_unlock);						
						}
						
						
						String[] buttonTitles = new String[]{
								res.getString(R.string.to_washi), 
								res.getString(R.string.end_purchase)};
						
						Util.showAlert(this, message, buttonTitles, 
								new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int which = (Integer)v.getTag();
								if(which == 0){
									backToCharaPurchase();
								}
								else if(which == 1){
									backToMain(MainActivity.Menu.MenuItemEndPurchase.ordinal());
								}
							}
						}).show();
					}else if(ticketAchieved){ 			// チケットを獲得 
						message = endText + message + "\n"
								+ res.getString(R.string.restart_or_purchase_end);
						
						String[] buttonTitles = new String[]{
								res.getString(R.string.ok)};
						
						// The only button, index 0, goes to the ticket screen.
						this.dialog = Util.showAlert(this, message, buttonTitles, 
								new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int which = (Integer)v.getTag();
								if(which == 0){
									// チケット
									backToTicket();
								}
							}
						});
						this.dialog.show();
					}else{
						message = endText + message + "\n"
								+ res.getString(R.string.restart_or_purchase_end);
						
						String[] buttonTitles = new String[]{
								res.getString(R.string.to_top),
								res.getString(R.string.end_purchase)
								};
						
						this.dialog = Util.showAlert(this, message, buttonTitles, 
								new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int which = (Integer)v.getTag();
								if(which == 0){
									backToMain(MainActivity.Menu.MenuItemTop.ordinal());
								}
								else if(which == 1){
									backToMain(MainActivity.Menu.MenuItemEndPurchase.ordinal());
								}
							}
						});
						this.dialog.show();
					}

				}else{
					/***************** 
					 * go to good end or best end
					 ******************/
					
					if(msg.getChapterNo()==8){
						String nextRank;
						// Chapter 8 picks the branch by total points: below 42 gives normal, 42 to
						// 59 gives good, and 60 or more gives best. For example, 50 points gives
						// good.
						if(saveData.point() < 42){
							nextRank = "normal";
						}
						else if(saveData.point() >= 60){
							nextRank = "best";
						}
						else{
							nextRank = "good";
						}
						
						// A result of -1 means there is no chapter for that rank, and the position
						// stays unchanged. Otherwise movePrev pairs with the moveNext of the next
						// displayNextAnimated call, as in loadGame.
						int chapterID = this.storyManager.nextChapterIdForChapter(msg.getChapterID(), nextRank);
						
						if(chapterID != -1){
							this.storyManager.moveToChapter(chapterID);
							this.storyManager.movePrev();
						}
						
					}
					
					// Chapter 9 looks up its successor with the rank read above, which may be
					// empty on this branch.
					if(msg.getChapterNo()==9){
						int chapterID = this.storyManager.nextChapterIdForChapter(msg.getChapterID(), rank);
						
						if(chapterID != -1){
							this.storyManager.moveToChapter(chapterID);
							this.storyManager.movePrev();
						}
					}
					
					displayInterstitial();
					
					// Button 0 (top) advances once, passing the next message through
					// displayMessage and its saving, then closes the screen. Button 1 advances
					// with animation and dismisses the prompt.
					this.dialog = Util.showAlert(this, res.getString(R.string.saved) + 
							res.getString(R.string.ask_continue_story), 
							new String[]{res.getString(R.string.top), res.getString(R.string.continue_story)},
							new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int which = (Integer)v.getTag();
							if(which == 0){
								StoryActivity.this.displayNextAnimated(false);
								StoryActivity.this.finish();
								
							}else if(which == 1){
								StoryActivity.this.displayNextAnimated(true);
								StoryActivity.this.dialog.dismiss();
							}
							
						}
					});
					
					this.dialog.show();
				}
				
			}

		} else if (msg.getType().equals("scene")) {
			
			((TextView)findViewById(R.id.titleTextView)).setText(msg.getLine());
			// The scene title is shown in the header and kept in the save data, so that
			// loadSaveData can restore it.
			saveData.setSceneTitle(msg.getLine());
			userState.updateSaveData(saveData);
			

			// Scene backgrounds come only from drawables and are fitted to the top. Normal lines
			// instead use getBitMap's resource-then-file lookup.
			bgImageView.setScaleType(ScaleType.FIT_START);
			bgImageView.setImageResource(res.getIdentifier(msg.getBgName(), "drawable", this.getPackageName()));
			nameTextView.setVisibility(View.INVISIBLE);
			messageTextView.setVisibility(View.INVISIBLE);

			// All character layers are cleared so that none carry over onto the scene card.
			leftImageView.setImageDrawable(null);
			rightImageView.setImageDrawable(null);
			middleImageView.setImageDrawable(null);
			upImageView.setImageDrawable(null);
			

		} else if(msg.getType().equals("choice")){
			
			// Set first so that displayMessage ignores further calls until showChoiceAlert clears
			// it.
			inChoice = true;
			
			// The bottom buttons are disabled so that history, config and forward cannot run under
			// the panel. showChoiceAlert re-enables them.
			LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.buttomLinearLayout);
			for(int i=0;i<buttonLinearLayout.getChildCount();i++){
				buttonLinearLayout.getChildAt(i).setEnabled(false);
			}

			LayoutInflater inflater = LayoutInflater.from(this);
			View choiceView = inflater.inflate(R.layout.choice, null, false);
			String branch1 = msg.getValues().getAsString(BLMessage.MessageKeys.branch1.toString());
			String branch2 = msg.getValues().getAsString(BLMessage.MessageKeys.branch2.toString());
			String branch3 = msg.getValues().getAsString(BLMessage.MessageKeys.branch3.toString());
			
			// Each branch text gets a two-character number prefix plus a space, which
			// showChoiceAlert strips with substring(3). Each also gets a tag from 1 to 3, which is
			// passed to selectChoice.
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showChoiceAlert((TextView)v);					
				}
			};
			
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView1)).
				setText("1. " + branch1);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView1)).
				setOnClickListener(onClickListener);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView1)).
				setTag(1);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView1)).
			setMinTextSize(5);
							
		
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView2)).
				setText("2. " + branch2);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView2)).
				setOnClickListener(onClickListener);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView2)).
				setTag(2);
				((AutofitTextView) choiceView.findViewById(R.id.branchTextView2)).
				setMinTextSize(5);
				
		
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView3)).
				setText("3. " + branch3);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView3)).
				setOnClickListener(onClickListener);
			((AutofitTextView) choiceView.findViewById(R.id.branchTextView3)).
				setTag(3);
				((AutofitTextView) choiceView.findViewById(R.id.branchTextView3)).
				setMinTextSize(5);
		
			
			// Consuming every touch keeps taps on the panel from reaching contentFrame, whose
			// click would otherwise advance the story.
			choiceView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			// The language button is disabled too, because its handler redraws the story under the
			// open panel.
			findViewById(R.id.languageImageButton).setEnabled(false);
			
			((FrameLayout)findViewById(R.id.contentFrame)).addView(choiceView);

		} else {

			// Background names starting with s_ are recorded as achieved stills.
			if(!msg.getBgName().isEmpty()){
				String preText = msg.getBgName().substring(0, 2);
				if(preText.equals("s_"))
					userState.achieveStill(msg.getBgName());
			}
	
		
			// When the background is unchanged and non-empty, it is decoded again only if the view
			// holds no image. On the first message, msg is its own predecessor, so this path draws
			// the initial background.
			if (msg.getBgName().equals(preMessage.getBgName()) && !msg.getBgName().isEmpty()) {
				
				if(bgImageView.getDrawable() == null){
					bgImageView.setScaleType(ScaleType.CENTER_CROP);
					bgImageView.setImageBitmap(getBitMap(currentMessage.getBgName()));
				}
			
			}else{
				// 背景画像が異なる
				// アニメーションが有効
				if (animated) {
					// The old bitmap is dropped before fading out, and the new one is decoded only
					// when the fade-out ends. currentMessage is read at that point, so a message
					// reached during the fade decides the image.
					bgImageView.setImageBitmap(null);
							
					Animation am = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
					am.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							bgImageView.setScaleType(ScaleType.CENTER_CROP);
							bgImageView.setImageBitmap(getBitMap(currentMessage.getBgName()));
							
							Animation am = AnimationUtils.loadAnimation(StoryActivity.this, android.R.anim.fade_in);
							bgImageView.startAnimation(am);
						}
					});
					
					
					bgImageView.startAnimation(am);
								
				} else {
					// An empty background name also reaches this branch when it differs from the
					// previous one. getBitMap then returns null and the background is cleared.
					bgImageView.setScaleType(ScaleType.CENTER_CROP);
					bgImageView.setImageBitmap(getBitMap(currentMessage.getBgName()));
				}
			}

			// 画像
			if(msg.getCenterImgUp()){
				upImageView.setImageBitmap(getBitMap(currentMessage.getCenterImgName()));
				middleImageView.setImageBitmap(null);
			}else{
				middleImageView.setImageBitmap(getBitMap(currentMessage.getCenterImgName()));
				upImageView.setImageBitmap(null);
			}
			leftImageView.setImageBitmap(getBitMap(currentMessage.getLeftImgName()));
			rightImageView.setImageBitmap(getBitMap(currentMessage.getRightImgName()));

			// An empty name or line hides its view rather than showing an empty box.
			if (msg.getCharacterName().isEmpty()) {
				nameTextView.setVisibility(View.INVISIBLE);

			} else {
				
				nameTextView.setVisibility(View.VISIBLE);

				nameTextView.setText(msg.getCharacterName());

			}

			if (msg.getLine().isEmpty()) {
				messageTextView.setVisibility(View.INVISIBLE);
			} else {
				messageTextView.setVisibility(View.VISIBLE);
				// An animated display types the line out; otherwise the line appears in full.
				if (animated) {
					messageTextView.animateText(msg.getLine());
				} else {
					messageTextView.setText(msg.getLine());
				}
			}

			if(msg.getVibration() && hasVibe){
				playVibe();
			}
		}

	}

	/**
	 * Binds the views and sizes the character and text layers from the screen width. It must run
	 * after setContentView and before any message is shown.
	 */
	void loadView() {

		bgImageView = (ImageView) findViewById(R.id.bgImageView);
		middleImageView = (ImageView) findViewById(R.id.middleImageView);
		upImageView = (ImageView) findViewById(R.id.upImageView);
		leftImageView = (ImageView) findViewById(R.id.leftImageView);
		rightImageView = (ImageView) findViewById(R.id.rightImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		messageTextView = (TypeWriterTextView) findViewById(R.id.messageTextView);
		ImageSwitcher bgImageSwitcher = (ImageSwitcher) findViewById(R.id.bgImageSwitcher);
		bgImageSwitcher.setFactory(this);
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		// Before API 13 only the deprecated getWidth exists; later versions fill a Point instead.
		if (Build.VERSION.SDK_INT < 13) {
			width = display.getWidth();
		}
		else{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}

		Resources res = getResources();
		// A reference character image supplies the height-to-width ratio used for all four
		// character layers.
		Bitmap bitmap = Util.decodeSampledBitmapFromResource(res, R.drawable.t_oka_jacket_normal, width);
		float imageHeight = bitmap.getHeight();
		float imageWidth = bitmap.getWidth();
		float aspectRatio = imageHeight / imageWidth;

		// 画像のサイズを設定
		float viewWidth = width;
		// For example, on a 1080 px wide screen the up layer is 1080 px wide and the middle and
		// side layers are 675 px. The side layers overhang the edges by 67 px each ((1080 × 0.125)
		// / 2 = 67.5, truncated).
		float viewHeight = viewWidth * aspectRatio;
		// A negative top margin of 20 dp lets the up layer start above the frame's top edge.
		float viewMargin = Util.dpToPx(res, -20);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (viewWidth), (int) (viewHeight),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		fl.setMargins(0, (int) viewMargin, 0, 0);
		upImageView.setLayoutParams(fl);


		// 画像のサイズを設定
		viewWidth = width * 0.625f;
		viewHeight = viewWidth * aspectRatio;
		fl = new FrameLayout.LayoutParams((int) (viewWidth), (int) (viewHeight), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );

		middleImageView.setLayoutParams(fl);

		// 画像のサイズを設定
		viewWidth = width * 0.625f;
		viewHeight = viewWidth * aspectRatio;
		viewMargin = (width * 0.125f) / 2f;
		fl = new FrameLayout.LayoutParams((int) (viewWidth), (int) (viewHeight), Gravity.BOTTOM | Gravity.LEFT);

		fl.setMargins(-(int) viewMargin, 0, 0, 0);
		leftImageView.setLayoutParams(fl);


		// 画像のサイズを設定
		viewWidth = width * 0.625f;
		viewHeight = viewWidth * aspectRatio;
		viewMargin = (width * 0.125f) / 2f;
		fl = new FrameLayout.LayoutParams((int) (viewWidth), (int) (viewHeight), Gravity.BOTTOM | Gravity.RIGHT );


		fl.setMargins(0, 0, -(int) viewMargin, 0);
		rightImageView.setLayoutParams(fl);


		// nameview
		viewWidth = 184f * width / 640f;
		viewHeight = 60f * width / 640f;
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int) (viewWidth), (int) (viewHeight));
		nameTextView.setLayoutParams(ll);
		nameTextView.setVisibility(View.INVISIBLE);

		// messageview
		viewWidth = 640f * width / 640f;
		viewHeight = 180f * width / 640f;
		ll = new LinearLayout.LayoutParams((int) (viewWidth), (int) (viewHeight));
		messageTextView.setLayoutParams(ll);
		messageTextView.setVisibility(View.INVISIBLE);
		

		
		
		Util.AutoButtonBgDrawable drawable = new Util.AutoButtonBgDrawable(res.getDrawable(R.drawable.btn_bottom_back));
		((ImageButton)findViewById(R.id.backImageButton)).setImageDrawable(drawable);
		
		drawable = new Util.AutoButtonBgDrawable(res.getDrawable(R.drawable.btn_bottom_config));
		((ImageButton)findViewById(R.id.configImageButton)).setImageDrawable(drawable);
	
		drawable = new Util.AutoButtonBgDrawable(res.getDrawable(R.drawable.btn_bottom_foward));
		((ImageButton)findViewById(R.id.fowardImageButton)).setImageDrawable(drawable);
		
		drawable = new Util.AutoButtonBgDrawable(res.getDrawable(R.drawable.btn_bottom_history));
		((ImageButton)findViewById(R.id.historyImageButton)).setImageDrawable(drawable);
		
		// The language button picture is looked up as btn_top_language_ plus the current language
		// name, so each language value needs a drawable with that name.
		int buttonImageId = res.getIdentifier("btn_top_language_" + storyManager.getLanguage().toString(), "drawable", this.getPackageName());
		drawable = new Util.AutoButtonBgDrawable(res.getDrawable(buttonImageId));
		((ImageButton)findViewById(R.id.languageImageButton)).setImageDrawable(drawable);
	}

	void loadUI() {
		
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		if (Build.VERSION.SDK_INT < 13) {
			width = display.getWidth();
		}
		else{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		findViewById(R.id.toggleImageButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected state drives both the picture and toggleStoryController, so tapping
				// twice restores the controls.
				v.setSelected(!v.isSelected());
				
				if(v.isSelected()){
					Util.AutoButtonBgDrawable drawable = new Util.AutoButtonBgDrawable(getResources().getDrawable(R.drawable.btn_top_toggle_down));
					((ImageButton)v).setImageDrawable(drawable);
				}
				else{
					((ImageView)v).setImageResource(R.drawable.btn_top_toggle_up);
				}
				
				toggleStoryController(v.isSelected());
			}
		});

		findViewById(R.id.languageImageButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Resources res = getResources();
				DataBaseAdapter.Language curLanguage = storyManager.getLanguage();
				DataBaseAdapter.Language[] languages = DataBaseAdapter.Language.values();
				// Languages cycle in enum order and wrap from the last one back to the first.
				DataBaseAdapter.Language lang =  
						languages[(curLanguage.ordinal() + 1) % languages.length ];
				storyManager.setLanguage(lang);

				int buttonImageId = res.getIdentifier("btn_top_language_" + lang.toString(), "drawable", StoryActivity.this.getPackageName());
				Util.AutoButtonBgDrawable drawable = new Util.AutoButtonBgDrawable(res.getDrawable(buttonImageId));
				((ImageButton)v).setImageDrawable(drawable);

				// movePrev offsets the moveNext inside displayNextAnimated, so the redraw aims at
				// the same position, now in the new language.
				storyManager.movePrev();
				displayNextAnimated(true);
			}
		});

		findViewById(R.id.contentFrame).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while a line is still typing only finishes it; the next tap advances.
				if(messageTextView.isAnimating()){
					messageTextView.skipAnimate();
				}
				else{
					displayNextAnimated(true);
				}
			}
		});
		findViewById(R.id.fowardImageButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(messageTextView.isAnimating()){
					messageTextView.skipAnimate();
				}else{
					// Forward behaves the same way but shows the next line at once, without typing
					// or a background fade.
					displayNextAnimated(false);
				}
			}
		});

		findViewById(R.id.historyImageButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.buttomLinearLayout);
				for(int i=0;i<buttonLinearLayout.getChildCount();i++){
					// The buttons are set to the state before the flip: opening (not yet selected)
					// disables them all, and closing re-enables them. The history button itself is
					// re-enabled just after.
					buttonLinearLayout.getChildAt(i).setEnabled(v.isSelected());
				}
				
				v.setSelected(!v.isSelected());
				if(v.isSelected()){
					v.setEnabled(true);
					
					LayoutInflater inflater = LayoutInflater.from(StoryActivity.this);
					View historyView = inflater.inflate(R.layout.history, null, false);
					
					historyView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							return true;
						}
					});
					
					// Scrolling is posted so that it runs after the panel has been laid out,
					// leaving the history scrolled to the bottom.
					final ScrollView scrollView = (ScrollView)historyView.findViewById(R.id.scrollView);
					TextView historyTextView = (TextView)historyView.findViewById(R.id.historyTextView);
					historyTextView.setText(storyManager.getHistory());
	
					((FrameLayout)findViewById(R.id.contentFrame)).addView(historyView);
					scrollView.post(new Runnable() { 
						public void run() { 
							scrollView.fullScroll(View.FOCUS_DOWN); 
						} 
					});
					
					StoryActivity.this.findViewById(R.id.toggleImageButton).setEnabled(false);
					StoryActivity.this.findViewById(R.id.languageImageButton).setEnabled(false);
				
				}else{
					StoryActivity.this.findViewById(R.id.toggleImageButton).setEnabled(true);
					StoryActivity.this.findViewById(R.id.languageImageButton).setEnabled(true);
					
					
					FrameLayout contentFrameLayout = (FrameLayout)findViewById(R.id.contentFrame);
					// The panel is removed as the last child of contentFrame, which relies on it
					// still being the topmost child.
					contentFrameLayout.removeViewAt(contentFrameLayout.getChildCount() - 1);
				}
			}
		});
		findViewById(R.id.configImageButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.buttomLinearLayout);
				for(int i=0;i<buttonLinearLayout.getChildCount();i++){
					buttonLinearLayout.getChildAt(i).setEnabled(v.isSelected());
				}
				
				// Any line still typing is finished before the panel covers it.
				messageTextView.skipAnimate();
				v.setSelected(!v.isSelected());
				if(v.isSelected()){
					v.setEnabled(true);
					LayoutInflater inflater = LayoutInflater.from(StoryActivity.this);
					final View configView = inflater.inflate(R.layout.config, null, false);
					
					SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(StoryActivity.this);
					// The panel is painted from the stored preferences. Its buttons then call
					// setVibe and setMessageSpeed directly, which apply and save the change at
					// once.
					setMessageSpeed(configView, sharedPreferences.getString(Util.ConfigKey.speed.toString(), ""));
					setVibe(configView, sharedPreferences.getBoolean(Util.ConfigKey.vibe.toString(), true));
					
					configView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							return true;
						}
					});
					
					View.OnClickListener vibeOnClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The button tags hold on or off and the speed names, so one listener
							// serves each group.
							setVibe(configView, v.getTag().toString().equals("on"));
							
						}
					};
					
					configView.findViewById(R.id.vibeOffImageButton).setOnClickListener(vibeOnClickListener);
					configView.findViewById(R.id.vibeOnImageButton).setOnClickListener(vibeOnClickListener);
					
					View.OnClickListener speedOnClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setMessageSpeed(configView, v.getTag().toString());
							
						}
					};
					
					configView.findViewById(R.id.speedSlowImageButton).setOnClickListener(speedOnClickListener);
					configView.findViewById(R.id.speedNormalImageButton).setOnClickListener(speedOnClickListener);
					configView.findViewById(R.id.speedFastImageButton).setOnClickListener(speedOnClickListener);
					
					((FrameLayout)findViewById(R.id.contentFrame)).addView(configView);
					
					StoryActivity.this.findViewById(R.id.languageImageButton).setEnabled(false);
					StoryActivity.this.findViewById(R.id.toggleImageButton).setEnabled(false);
					
					
				}else{
					StoryActivity.this.findViewById(R.id.toggleImageButton).setEnabled(true);
					StoryActivity.this.findViewById(R.id.languageImageButton).setEnabled(true);
					
					
					FrameLayout contentFrameLayout = (FrameLayout)findViewById(R.id.contentFrame);
					contentFrameLayout.removeViewAt(contentFrameLayout.getChildCount() - 1);
				}
			}
		});
		
		findViewById(R.id.backImageButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBreakAlert();				
			}
		});
		
		((TextView)findViewById(R.id.nameTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f * width/720f);
		((TypeWriterTextView)findViewById(R.id.messageTextView)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 33f * width/720f);
		
	}


	/**
	 * Picks the save for this slot. A missing save, or one whose cast is the prologue, is replaced
	 * by a fresh BLSaveData for the current cast; otherwise the story jumps to the saved line.
	 */
	void loadSaveData() {

		BLSaveData saveData = this.userState.saveData(saveDataIdentifier);
		if (saveData == null || saveData.getCastID() == BLCast.castID(Cast.prologue)) {
			saveData = new BLSaveData(saveDataIdentifier, this.storyManager.getCast());
		}else{
			// LoadStory calls this off the UI thread, so the title is set on the UI thread.
			final String sceneTitle = saveData.getSceneTitle();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView)findViewById(R.id.titleTextView)).setText(sceneTitle);
				}
			});
			this.storyManager.moveToTimeLine(saveData.getLineID());
		}

		// After this assignment, every later displayMessage writes into this object.
		this.saveData = saveData;
	}
	
	void playVibe() {
		Vibrator vibrator = (Vibrator)(getApplication().getSystemService(Service.VIBRATOR_SERVICE));
		// Vibrates for 400 milliseconds.
		vibrator.vibrate(400);
	}

	/**
	 * Asks the player to confirm a branch. No just closes the dialog and leaves the choice panel
	 * open.
	 */
	void showChoiceAlert(final TextView branchTextView){
		
		Resources res = getResources();
		// The substring(3) below drops the two-character number and the space added when the panel
		// was built.
		final Dialog dialog = Util.createDialog(this);
		
		((TextView)dialog.findViewById(R.id.contentTextView)).
			setText(String.format(res.getString(R.string.choice_confirm), 
					branchTextView.getText().toString().substring(3)));
		
		Button button2 = (Button)dialog.findViewById(R.id.button2);
		button2.setText(R.string.no);
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
			}
		});
		
		Button button1 =(Button) dialog.findViewById(R.id.button1);
		button1.setText(R.string.yes);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FrameLayout frameLayout = ((FrameLayout)findViewById(R.id.contentFrame));
				// Removes the choice panel, which is the top child of contentFrame.
				frameLayout.removeViewAt(frameLayout.getChildCount() - 1);
				// Cleared before displayMessage, which would otherwise return at once because of
				// its inChoice guard.
				inChoice = false;
				final int point = storyManager.selectChoice((Integer)branchTextView.getTag());
				
				// currentMessage is still the choice message here, so the points are filed under
				// its timeline.
				saveData.addPointHistory(point, currentMessage.getTimeLineID());
				userState.updateSaveData(saveData);
				
				// StoryManager's current message after the choice is shown directly, not through
				// displayNextAnimated, so no extra step is taken.
				displayMessage(storyManager.getCurrentMessage(), true);

				LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.buttomLinearLayout);
				for(int i=0;i<buttonLinearLayout.getChildCount();i++){
					buttonLinearLayout.getChildAt(i).setEnabled(true);
				}
				
				findViewById(R.id.languageImageButton).setEnabled(true);
			}
		});
		
		dialog.show();
	}
	
	void showBreakAlert(){
		
		final Resources res = getResources();
		
		// Tag 0 is yes, which leaves for the top menu; either button closes the dialog.
		dialog = Util.showAlert(this, res.getString(R.string.break_game_warning), 
				new String[]{res.getString(R.string.yes), res.getString(R.string.no)}, 
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( (Integer)v.getTag() == 0)
					backToMain(MainActivity.Menu.MenuItemTop.ordinal());	
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Each back method ends the activity with RESULT_OK and a bundle telling the caller where to
	 * go. This one sets sel_chara to false and adds a page index.
	 */
	private void backToMain(int page){
		Bundle bundle = new Bundle();
		bundle.putBoolean("sel_chara", false);
		bundle.putInt("page",  page);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	/**
	 * sel_chara set to true without a cast asks the caller for character selection.
	 */
	private void backToCharaPurchase(){
		Bundle bundle = new Bundle();
		bundle.putBoolean("sel_chara", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	
	/**
	 * This variant also passes the cast and hasPurchase false. It is used when the chapter 1
	 * purchase check finds no purchase.
	 */
	private void backToCharaPurchase(int castID){
		Bundle bundle = new Bundle();
		bundle.putBoolean("sel_chara", true);
		bundle.putInt("castID", castID);
		bundle.putBoolean("hasPurchase", false);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
	
	/**
	 * Only the ticket flag is set.
	 */
	private void backToTicket(){
		Bundle bundle = new Bundle();
		bundle.putBoolean("ticket", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	// backkey
	@Override
	public void onBackPressed() {
		// While a choice is open, back does nothing. Otherwise an open history or config panel is
		// closed through its own click handler, and the quit prompt appears only when neither
		// panel is open.
		if (!inChoice){
			View v = findViewById(R.id.historyImageButton);
			if(v.isSelected()){
				v.callOnClick();
			}else{
				v = findViewById(R.id.configImageButton);
				if(v.isSelected()){
					v.callOnClick();
				}else{
					showBreakAlert();
				}
			}
		}
	}

	/**
	 * Creates each background layer for the ImageSwitcher, filling the frame and center-cropped
	 * like bgImageView.
	 */
	@Override
	public View makeView() {

		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setLayoutParams(new FrameLayout.LayoutParams(

				FrameLayout.LayoutParams.MATCH_PARENT,

				FrameLayout.LayoutParams.MATCH_PARENT));

		return view;
	}
	
	/**
	 * Looks first for a drawable with that name, then for a PNG with that name in the .nekukoi
	 * folder on external storage. It returns null for an empty name or when neither exists, which
	 * clears the target view.
	 */
	private Bitmap getBitMap(String filename){
		Bitmap bitmap = null;

		if(!filename.isEmpty()){
		
			// リソースから取得
			Resources resources = getResources();
			int id = resources.getIdentifier(filename, "drawable", this.getPackageName());
			
			if(id != 0){
				bitmap = BitmapFactory.decodeResource(resources,
						id);
			}else{
				File SDCardRoot = Environment.getExternalStorageDirectory();
				File nekukoiDirectory = new File(SDCardRoot,".nekukoi/" + filename + ".png");
				if(nekukoiDirectory.exists()){
					 bitmap = BitmapFactory.decodeFile(nekukoiDirectory.getAbsolutePath());
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Jumps to chapter 9 of the given rank for the cast. A negative ID leaves the position
	 * unchanged, and movePrev pairs with the moveNext of the first displayNextAnimated.
	 */
	private void loadGame(int castID, String rank){
		int chapterID = storyManager.chapterIdForCast(castID, 9, rank);
		if(chapterID >= 0){
			storyManager.moveToChapter(chapterID);
			storyManager.movePrev();
		}
	}
	
	/**
	 * Only checks that the .nekukoi folder exists, not which files it contains.
	 */
	private boolean hadDownload(){
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File nekukoiDirectory = new File(SDCardRoot,".nekukoi/");
		return nekukoiDirectory.isDirectory();
	}
	
	/**
	 * Called just before the continue prompt that follows a chapter end.
	 */
	public void displayInterstitial(){
		
	}

}
