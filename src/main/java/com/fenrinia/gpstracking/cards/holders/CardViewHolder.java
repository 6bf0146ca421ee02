/*
 * Base RecyclerView holder for home-screen cards, providing a row of optional action controls, a
 * native ad slot and lookups of the card's stored item. The constructor finds the controls stub
 * and ad container, calls initViews and setupActions on the subclass, and then runs
 * updateControls, which inflates the controls and shows those whose entry in actions is visible.
 * Every shown control shares clickListener, which resolves the item id by adapter position and
 * dispatches to that entry's CardClickListener, with a built-in confirmation for delete. loadAd
 * looks up an ad campaign for the holder's adapter position and keeps one ad provider per position
 * in adLoaders.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.ads.nativead.AppInstallAdProvider;
import com.fenrinia.gpstracking.ads.nativead.ContentAdProvider;
import com.fenrinia.gpstracking.ads.nativead.ExpressAdProvider;
import com.fenrinia.gpstracking.ads.nativead.NativeAdProvider;
import com.fenrinia.gpstracking.ads.nativead.holder.AppInstallAdHolder;
import com.fenrinia.gpstracking.ads.nativead.holder.ContentAdHolder;
import com.fenrinia.gpstracking.ads.nativead.holder.ExpressAdHolder;
import com.fenrinia.gpstracking.ads.nativead.holder.NativeAdHolder;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.ui.HistoryFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CardViewHolder extends RecyclerView.ViewHolder {
    public static ArrayList<String> cardIds = new ArrayList<>();
    public Context context;
    public LinearLayout controlsLayout;
    public CardsAdapter adapter;
    public LinearLayout adContainer;
    private SparseArray<NativeAdProvider> adLoaders = new SparseArray<>();
    private ViewStub controlsStub;
    private Boolean isPremium = null;
    /**
     * The default entries hide each listed control and give it no listener, and subclasses
     * overwrite the ones they show in setupActions. A control id missing here keeps whatever
     * visibility its layout gives it.
     */
    protected SparseArray<CardAction> actions = new SparseArray<CardAction>() {
        {
            put(R.id.tvDeleteCard, new CardAction(false, null, null));
            put(R.id.tvMoreCard, new CardAction(false, null, null));
            put(R.id.tvDetailCard, new CardAction(false, null, null));
            put(R.id.tvCallCard, new CardAction(false, null, null));
            put(R.id.tvSendSMSCard, new CardAction(false, null, null));
            put(R.id.tvSubscribeCard, new CardAction(false, null, null));
        }
    };
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Captured before the dialog opens and used when Yes is pressed, so the row changed is
            // the one the card showed at tap time.
            final long itemId = CardViewHolder.this.adapter.getItemId(CardViewHolder.this.getAdapterPosition());
            // Delete without a custom listener asks for confirmation first
            if (view.getId() == R.id.tvDeleteCard && CardViewHolder.this.actions.get(R.id.tvDeleteCard).getListener() == null) {
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(CardViewHolder.this.context, R.style.AppCompatAlertDialogStyle).create();
                dialog.setMessage(CardViewHolder.this.context.getResources().getString(R.string.confirm_delete_notification));
                // -1 is DialogInterface.BUTTON_POSITIVE. Yes does not remove the row; it sets the
                // notification's status to "i" and writes it back through insertOrRefresh. Toast
                // duration 0 is Toast.LENGTH_SHORT.
                dialog.setButton(-1, CardViewHolder.this.context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        EventRepository repository = CardViewHolder.this.adapter.getDataStore();
                        Notification3 notification = repository.findById(itemId);
                        notification.setStatus("i");
                        repository.insertOrRefresh(notification, true);
                        Toast.makeText(CardViewHolder.this.context, CardViewHolder.this.context.getString(R.string.card_deleted_succesfully), 0).show();
                    }
                });
                // -2 is DialogInterface.BUTTON_NEGATIVE, and No only closes the dialog.
                dialog.setButton(-2, CardViewHolder.this.context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
            // This lookup also runs after the confirm dialog is shown. A missing action entry or a
            // null listener is only logged, and so is an error the listener throws.
            CardAction cardAction = CardViewHolder.this.actions.get(view.getId());
            if (cardAction != null && cardAction.getListener() != null) {
                try {
                    cardAction.getListener().onAction(view, itemId);
                } catch (NullPointerException e) {
                    Logger.error(getClass().getName(), "card action failed: " + e.getMessage());
                }
            } else {
                Logger.error(getClass().getName(), "listener is null");
            }
        }
    };

    /**
     * Settings for one control: whether it is shown, an optional label that replaces the layout
     * text when not null, and an optional listener called on click.
     */
    final class CardAction {
        private String label = null;
        private CardClickListener listener = null;
        private boolean visible = false;

        public CardAction(boolean visible, String label, CardClickListener listener) {
            this.visible = visible;
            this.label = label;
            this.listener = listener;
        }

        public final boolean isVisible() {
            return this.visible;
        }

        public final String getLabel() {
            return this.label;
        }

        public final CardClickListener getListener() {
            return this.listener;
        }
    }

    public interface CardClickListener {
        void onAction(View view, long itemId);
    }

    public abstract void bind(Cursor cursor);

    public abstract void initViews();

    public abstract void setupActions();

    /**
     * initViews and setupActions run here, before any subclass field initializers, so subclass
     * fields still hold their default values while they run. updateControls must come after
     * setupActions so that visibility reflects the subclass's entries.
     */
    public CardViewHolder(View view, CardsAdapter adapter) {
        super(view);
        Logger.debug("NORA", "Card: " + getLayoutPosition());
        this.context = view.getContext();
        this.adapter = adapter;
        this.controlsStub = (ViewStub) view.findViewById(R.id.cardMenuControlImport);
        this.adContainer = (LinearLayout) view.findViewById(R.id.llAd);
        initViews();
        setupActions();
        updateControls();
    }

    protected final String getStringById(int resId) {
        return this.context.getString(resId);
    }

    /**
     * Loads an ad only when a campaign exists for this position and isEligible returns false. An
     * eligible campaign does nothing, and with no campaign an existing ad view is hidden.
     */
    public final void loadAd() {
        int position = getAdapterPosition();
        CampaignControl campaignControl = this.adapter.getCampaignsByPosition().get(position);
        // The session counter from the application object is passed to isEligible as the account
        // type.
        Integer accountType = this.adapter.getZmApplication().getSessionCounter();
        if (campaignControl != null && !campaignControl.isEligible(this.context, accountType)) {
            NativeAdProvider nativeAdProvider = null;
            // A provider this holder stored earlier for the same adapter position is reused
            // instead of creating a new one.
            if (this.adLoaders.get(position) != null) {
                nativeAdProvider = this.adLoaders.get(position);
            }
            NativeAdHolder nativeAdHolder = (NativeAdHolder) this.adContainer.getTag();
            LayoutInflater layoutInflater = this.adapter.getActivity().getLayoutInflater();
            // The ad view is inflated only once per container and kept as its tag
            if (nativeAdHolder == null) {
                // Type matching ignores case. Each type has its own layout, holder and provider,
                // and each provider is built from the campaign's getAdUid value.
                String adType = campaignControl.getType();
                if (adType.equalsIgnoreCase("ContentNativeAds")) {
                    NativeContentAdView nativeContentAdView = (NativeContentAdView) layoutInflater.inflate(R.layout.card_ad_native, this.adContainer, false);
                    this.adContainer.addView(nativeContentAdView);
                    nativeAdHolder = new ContentAdHolder(nativeContentAdView);
                    this.adContainer.setTag(nativeAdHolder);
                    if (nativeAdProvider == null) {
                        nativeAdProvider = new ContentAdProvider(campaignControl.getAdUid());
                    }
                } else if (adType.equalsIgnoreCase("AppInstallNativeAds")) {
                    NativeAppInstallAdView nativeAppInstallAdView = (NativeAppInstallAdView) layoutInflater.inflate(R.layout.card_ad_native_appinstall, this.adContainer, false);
                    this.adContainer.addView(nativeAppInstallAdView);
                    nativeAdHolder = new AppInstallAdHolder(nativeAppInstallAdView);
                    this.adContainer.setTag(nativeAdHolder);
                    if (nativeAdProvider == null) {
                        nativeAdProvider = new AppInstallAdProvider(campaignControl.getAdUid());
                    }
                } else if (adType.equalsIgnoreCase("ExpressNativeAds")) {
                    LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.card_ad_native_express, this.adContainer, false);
                    this.adContainer.addView(linearLayout);
                    nativeAdHolder = new ExpressAdHolder(linearLayout);
                    this.adContainer.setTag(nativeAdHolder);
                    if (nativeAdProvider == null) {
                        nativeAdProvider = new ExpressAdProvider(campaignControl.getAdUid());
                    }
                }
            }
            // SparseArray.append acts as put when the key is not the largest, so any entry already
            // stored for this position is replaced.
            // No provider: the campaign's type is none of the three, or the container's view was
            // made at another position; the container is then left as it is.
            if (nativeAdProvider != null) {
                this.adLoaders.append(position, nativeAdProvider);
                nativeAdProvider.load(this.adapter.getActivity(), nativeAdHolder);
            }
            return;
        }
        // An eligible campaign skips both branches and leaves the container as it is. With no
        // campaign, any ad view already in the container is hidden, and an error while doing so is
        // only printed.
        if (campaignControl == null) {
            try {
                NativeAdHolder nativeAdHolder = (NativeAdHolder) this.adContainer.getTag();
                if (nativeAdHolder != null) {
                    nativeAdHolder.hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the controls stub only while controlsLayout is null, so later calls reuse the same
     * layout. A view with no stub, or whose inflated view lacks llControls, gets no controls, and
     * the method then does nothing.
     */
    private void updateControls() {
        ViewStub viewStub;
        if (this.controlsLayout == null) {
            View view = null;
            if (this.controlsStub != null) {
                viewStub = this.controlsStub;
            } else {
                viewStub = null;
            }
            if (viewStub != null) {
                view = viewStub.inflate();
            }
            if (view != null) {
                this.controlsLayout = (LinearLayout) view.findViewById(R.id.llControls);
            }
        }
        if (this.controlsLayout != null && this.controlsLayout.getChildCount() >= 0) {
            int childCount = this.controlsLayout.getChildCount();
            boolean allHidden = true;
            // Each child is cast to TextView, so the controls layout must hold only text views.
            // Children with no entry in actions keep their state and do not count as shown.
            for (int i = 0; i < childCount; i++) {
                TextView textView = (TextView) this.controlsLayout.getChildAt(i);
                CardAction cardAction = this.actions.get(textView.getId());
                if (cardAction != null) {
                    if (!cardAction.isVisible()) {
                        // 8 is View.GONE and 0 is View.VISIBLE. Only visible controls get the
                        // shared clickListener.
                        textView.setVisibility(8);
                    } else {
                        allHidden = false;
                        textView.setVisibility(0);
                        if (cardAction.getLabel() != null) {
                            textView.setText(cardAction.getLabel());
                        }
                        textView.setOnClickListener(this.clickListener);
                    }
                }
            }
            // The whole bar is hidden when no control is visible, for example when every entry
            // keeps its hidden default.
            if (allHidden) {
                this.controlsLayout.setVisibility(8);
            } else {
                this.controlsLayout.setVisibility(0);
            }
        }
    }

    /**
     * Lets subclasses reapply visibility, labels and click handling after changing their actions
     * entries.
     */
    protected final void refreshControls() {
        updateControls();
    }

    /**
     * Rebuilds the card's AlertEvent from the stored JSON of the item at the current adapter
     * position, using the item id, cast to int, as its priority. Returns null when the JSON cannot
     * be turned into an AlertEvent.
     */
    protected final AlertEvent getItem() {
        long itemId = this.adapter.getItemId(getAdapterPosition());
        JSONObject json = this.adapter.getDataStore().findById(itemId).getJson();
        AlertEvent alertEvent = null;
        try {
            alertEvent = new AlertEvent(this.context, json);
            alertEvent.setPriority((int) itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return alertEvent;
    }

    /**
     * Cards whose campaign source is a HistoryFragment always count as not premium. Otherwise the
     * first answer from DeviceAccountStatus is cached in isPremium and returned on every later
     * call from this holder.
     */
    protected final boolean isPremiumUser() {
        if (this.adapter.getCampaignSource() != null && (this.adapter.getCampaignSource() instanceof HistoryFragment)) {
            return false;
        }
        if (this.isPremium != null) {
            return this.isPremium;
        }
        // DeviceAccountStatus is constructed with the context before its static isPremium is read.
        // The instance itself is not kept.
        new DeviceAccountStatus(this.context);
        this.isPremium = DeviceAccountStatus.isPremium();
        return this.isPremium;
    }

    /**
     * Returns false instead of throwing when no activity can handle the intent, and true once
     * startActivity returns.
     */
    public static boolean startActivitySafely(Intent intent, Context context) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
