/*
 * Shows a list of profiles in a RecyclerView. Each row holds a name, a date, a unit toggle, delete
 * and sync buttons and expandable firearm and ammo settings, and an optional footer row after the
 * list asks for a new profile. The adapter keeps the caller's list by reference and only reads it;
 * it never adds or removes entries. Row actions go out through ProfileListener. Listeners are
 * attached once per holder in buildViewHolder and look up the profile by the holder's adapter
 * position when they fire, while bindProfile only refreshes row contents and also writes the
 * global UnitSettings.
 */
package us.galtenor.revicops;

import android.animation.ObjectAnimator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.text.DateFormat;
import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

class ProfileAdapter extends RecyclerView.Adapter {
    private static final String LOG_TAG = ProfileAdapter.class.getSimpleName();
    /**
     * View type codes; the footer is the only row of type TYPE_NEW_PROFILE.
     */
    private static int TYPE_PROFILE = 0;
    private static int TYPE_NEW_PROFILE = 1;
    private static final Boolean DEBUG = false;
    /**
     * When true, getItemCount reports one extra row after the last profile: 3 profiles give 4
     * rows, with the footer at position 3. setShowFooter changes only this flag, so the
     * RecyclerView has to be notified separately.
     */
    private boolean showFooter = true;
    /**
     * Handed to every ProfileViewHolder so an expanding section can scroll its row into view.
     */
    private final LinearLayoutManager layoutManager;
    private ProfileListener listener;
    private final ArrayList<Profile> profiles;

    /**
     * Holds only the root view. It is also the base of ProfileViewHolder, which lets
     * onBindViewHolder cast every holder to this type.
     */
    static class NewProfileViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        NewProfileViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

    static class ProfileViewHolder extends NewProfileViewHolder {
        LinearLayoutManager layoutManager;
        SwipeLayout swipeLayout;
        LinearLayout profileContainer;
        InlineEditText nameEdit;
        TextView dateView;
        TextView deleteButton;
        TextView syncButton;
        TextView unitButton;

        //Firearm Options
        LinearLayout firearmContainer;
        InlineEditText firearmNameEdit;
        ImageView firearmArrow;
        ExpandableLayout firearmExpandable;
        FirearmSettings firearmSettings;

        LinearLayout ammoContainer;
        InlineEditText ammoNameEdit;
        ImageView ammoArrow;
        ExpandableLayout ammoExpandable;
        AmmoSettings ammoSettings;

        /**
         * Looks up all row views once. The expansion listeners set here fire on every expansion
         * update whose state is EXPANDING, so the GONE/VISIBLE toggle and the scroll are repeated
         * for each such update.
         */
        ProfileViewHolder(View itemView, LinearLayoutManager manager) {
            super(itemView);
            layoutManager = manager;
            profileContainer = itemView.findViewById(R.id.list_profile);
            swipeLayout = itemView.findViewById(R.id.list_profile_swipe);
            nameEdit = itemView.findViewById(R.id.list_profile_name);
            dateView = itemView.findViewById(R.id.list_profile_date);
            deleteButton = itemView.findViewById(R.id.list_profile_delete);
            syncButton = itemView.findViewById(R.id.list_sync_profile);
            unitButton = itemView.findViewById(R.id.list_profile_unitChange);

            //Firearm
            firearmContainer = itemView.findViewById(R.id.list_firearm);
            firearmNameEdit = itemView.findViewById(R.id.list_firearm_name);
            firearmArrow = itemView.findViewById(R.id.list_firearm_icon);
            firearmExpandable = itemView.findViewById(R.id.list_firearm_expandable);
            firearmSettings = itemView.findViewById(R.id.list_firearm_settings);

            //Ammo
            ammoContainer = itemView.findViewById(R.id.list_ammo);
            ammoNameEdit = itemView.findViewById(R.id.list_ammo_name);
            ammoArrow = itemView.findViewById(R.id.list_ammo_icon);
            ammoExpandable = itemView.findViewById(R.id.list_ammo_expandable);
            ammoSettings = itemView.findViewById(R.id.list_ammo_settings);

            /*
             * When a section starts expanding, toggle the settings visibility to force a new layout
             * and hand this row's position to the layout manager
             */
            firearmExpandable.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
                @Override
                public void onExpansionUpdate(float expansionFraction, int state) {
                    if (state == ExpandableLayout.State.EXPANDING) {
                        firearmSettings.setVisibility(View.GONE);
                        firearmSettings.setVisibility(View.VISIBLE);
                        layoutManager.scrollToPosition(getAdapterPosition());
                    }
                }
            });

            ammoExpandable.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
                @Override
                public void onExpansionUpdate(float expansionFraction, int state) {
                    if (state == ExpandableLayout.State.EXPANDING) {
                        ammoSettings.setVisibility(View.GONE);
                        ammoSettings.setVisibility(View.VISIBLE);
                        layoutManager.scrollToPosition(getAdapterPosition());
                    }
                }
            });
        }
    }
    /**
     * Callbacks for row actions. onFirearmClicked and onAmmoClicked return true when the listener
     * has handled the tap itself, which skips the adapter's own expand/collapse toggle.
     * onUnitChanged receives 0 when the row switches to US and 1 when it switches to SI.
     */
    interface ProfileListener {
        boolean onFirearmClicked(Profile p, final ProfileViewHolder holder);
        boolean onAmmoClicked(Profile p, final ProfileViewHolder holder);
        void onProfileRenamed(Profile p, String name);
        void onDeleteClicked(Profile p);
        void onNewProfileClicked();
        void onSyncRequested(Profile p);
        void onItemChanged(Profile p);
        void onUnitChanged(Profile p, int unit, final ProfileViewHolder profileHolder);
    }
    ProfileAdapter(LinearLayoutManager layoutManager, ProfileListener listener, ArrayList<Profile> profiles) {
        this.layoutManager = layoutManager;
        this.listener = listener;
        this.profiles = profiles;
    }

    @Override
    public int getItemCount() {
        return showFooter ? profiles.size() + 1 : profiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer always sits at the last position, after every profile.
        if (showFooter && position == getItemCount() - 1) {
            return TYPE_NEW_PROFILE;
        }
        return TYPE_PROFILE;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast covers both holder types; bindProfile returns early for the footer before
        // casting to ProfileViewHolder.
        bindProfile((NewProfileViewHolder) holder, position);
    }

    /**
     * Turns the arrow from 0 to 180 degrees when expanding and from 180 to 0 when collapsing,
     * linearly over 300 ms. The tag read first is the drawable id stored by updateFirearmArrow or
     * updateAmmoArrow; icons tagged ic_incomplete are not rotated.
     */
    public void animateArrow(View arrowImg, boolean expand) {
        //Only animate the arrow
        if (((Integer) arrowImg.getTag()) != R.drawable.ic_arrow_open) {
            return;
        }
        float fromDegrees = 180f;
        float toDegrees = 0f;
        if (expand) {
            fromDegrees = 0f;
            toDegrees = 180f;
        }
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(arrowImg,"rotation", fromDegrees, toDegrees);
        rotateAnim.setDuration(300);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.start();
    }

    public void syncUnit(Profile p) {
        /*
         * Switches the app's unit system when it doesn't match the profile's units
         */
        if (UnitSettings.isMetric() && p.metric != 1 ||
                !UnitSettings.isMetric() && p.metric == 1) {
            UnitSettings.setUnitSystem(p.metric);
        }
    }
    public void bindFirearm(Profile p, ProfileViewHolder holder) {
        // Copies the name and settings into the row, then picks the arrow icon by whether the
        // firearm is complete.
        holder.firearmNameEdit.setText(p.firearm.name);
        holder.firearmSettings.setFirearm(p.firearm);
        updateFirearmArrow(p, holder);
    }
    /**
     * Same steps as expandAmmo with the firearm and ammo sections swapped.
     */
    public void expandFirearm(ProfileViewHolder holder) {
        if (holder.ammoExpandable.isExpanded()) {
            holder.ammoExpandable.collapse();
        }
        holder.firearmExpandable.expand();
        animateArrow(holder.firearmArrow, true);
    }

    public void setShowFooter(boolean show) {
        showFooter = show;
    }

    public void bindProfile(NewProfileViewHolder holder, int position) {
        // The footer row has nothing to bind.
        if (showFooter && position == getItemCount() - 1) {
            return;
        }

        Profile p = profiles.get(position);
        ProfileViewHolder profileVH = (ProfileViewHolder) holder;

        if (DEBUG) Log.d(LOG_TAG, "bind position " + position + " to profile " + p.name);
        // SI when metric == 1, US otherwise. The unit button's click handler reads this text back
        // to decide which way to toggle.
        profileVH.unitButton.setText(p.metric == 1 ? "SI" : "US");

        // Sets the app-wide unit system from this profile before the settings rows are rebuilt
        // below.
        syncUnit(p);

        profileVH.nameEdit.setText(p.name);
        // A recycled holder may have been left swiped open. This closes it with no animation and
        // without notifying the swipe listeners.
        profileVH.swipeLayout.close(false, false);

        // Short date style of the default locale.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        profileVH.dateView.setText(dateFormat.format(p.date.getTime()));

        //Bind Firearm
        // The rows are rebuilt on every bind: a recycled holder may hold rows built for another
        // unit system. The rebuild has to come before bindFirearm so the rebuilt views receive
        // the firearm values. bindFirearm then sets the same values again.
        rebuildFirearm(p, profileVH);
        bindFirearm(p, profileVH);
        // collapse(false) closes the section at once, with no animation, so a recycled row doesn't
        // show a section left open for another profile.
        profileVH.firearmExpandable.collapse(false);

        //Bind Ammo
        rebuildAmmo(p, profileVH);
        bindAmmo(p, profileVH);
        profileVH.ammoExpandable.collapse(false);

        // Each bind ends by calling ensureUnitsMode, after syncUnit has already set the unit
        // system from this profile.
        ensureUnitsMode();
    }

    /**
     * Keeps at most one section open: an open firearm section is collapsed, with animation, before
     * the ammo section expands and its arrow turns.
     */
    public void expandAmmo(ProfileAdapter.ProfileViewHolder holder) {
        if (holder.firearmExpandable.isExpanded()) {
            holder.firearmExpandable.collapse();
        }
        holder.ammoExpandable.expand();
        animateArrow(holder.ammoArrow, true);

    }

    /**
     * Rebuilds the firearm settings before binding the firearm
     * @param p
     * @param holder
     */
    public void rebuildFirearm(Profile p, ProfileViewHolder holder) {
        //Update firearm settings
        holder.firearmSettings.rebuildRows();
        holder.firearmNameEdit.setText(p.firearm.name);
        holder.firearmSettings.setFirearm(p.firearm);
        updateFirearmArrow(p, holder);
    }

    /**
     * Inflates either the footer or a profile row and attaches all listeners once. Every listener
     * finds its profile through getAdapterPosition when it fires, so a recycled holder always acts
     * on the row it shows now. Taps during a pending layout (NO_POSITION) are ignored.
     */
    public NewProfileViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_NEW_PROFILE) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_profile_new, parent, false);
            final NewProfileViewHolder newProfileViewHolder = new NewProfileViewHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides any open keyboard before handing off to the listener.
                    AppUtils.hideKeyboard(newProfileViewHolder.rootView.getContext());
                    listener.onNewProfileClicked();
                }
            });
            return newProfileViewHolder;
        }

        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_profile, parent, false);
        final ProfileViewHolder holder = new ProfileViewHolder(itemView, layoutManager);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return; }
                // The profile is looked up at tap time, so after list changes the delete reaches
                // the profile the row now shows.
                Profile p = profiles.get(pos);
                listener.onDeleteClicked(p);
            }
        });

        holder.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return; }

                Profile p = profiles.get(pos);

                //Only complete profiles (ammo and firearm) of a signed-in user can be synced
                if (FirebaseAuth.getInstance().getCurrentUser() != null && p.ammo.isComplete() && p.firearm.isComplete()) {
                    listener.onSyncRequested(p);
                }else {
                    if (DEBUG) Log.d(LOG_TAG, "Profile is not complete or User is not signed In!");

                }

            }
        });

        // Flips the button text and reports the new unit. Text "US" becomes "SI" with unitType 1;
        // any other text, such as "SI", becomes "US" with unitType 0. The button text set by
        // bindProfile is the only record of the row's unit here.
        holder.unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return;}

                Profile p = profiles.get(pos);

                if (DEBUG) Log.d(LOG_TAG, "ProfileUnitChange at position: " + pos);

                // v is the unit button itself, and findViewById on a view returns that view when
                // the id matches.
                TextView unitChange = v.findViewById(R.id.list_profile_unitChange);
                int unitType = 0; //IMPERIAL
                String act = unitChange.getText().toString();
                if (act.equals("US")) {
                    unitChange.setText("SI");
                    unitType = 1;
                }else {
                    unitChange.setText("US");
                }

                if (act.equals(unitChange.getText())) {
                    //nothing has been changed -- action canceled
                    if (DEBUG) Log.d(LOG_TAG, "Selecting Profile Unit -- fireup the listener");
                    return;
                }

                listener.onUnitChanged(p, unitType, holder);

            }
        });

        // A long press installs an edit-done callback tied to the profile at that moment, then
        // starts inline editing. A trimmed name that is empty or unchanged restores the stored
        // name. Any other name goes to onProfileRenamed, and p.name is not changed here, unlike
        // the firearm and ammo renames, which write the new name themselves.
        holder.profileContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return false; }
                final Profile p = profiles.get(pos);

                holder.nameEdit.setOnEditDoneListener(new InlineEditText.OnEditDoneListener() {
                    @Override
                    public void onEditDone(String value) {
                        value = value.trim();
                        if (value.equals(p.name) || value.isEmpty()) {
                            holder.nameEdit.setText(p.name);
                        } else {
                            listener.onProfileRenamed(p, value);
                        }
                    }
                });

                holder.nameEdit.startEditing();
                return true;
            }
        });
        // Names longer than 8 characters keep all their text, but the part after the eighth
        // character gets the textColorPrimaryDark color. The last span is kept in the view's tag
        // and removed first, so spans don't pile up with each keystroke. Example: a 10-character
        // name gets one span over its last 2 characters.
        holder.nameEdit.addTextChangedListener(new TextWatcher() {
            private static final int MAX_CHARACTERS = 8;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Object spanToRemove = holder.nameEdit.getTag();
                if (spanToRemove != null) {
                    s.removeSpan(spanToRemove);
                }

                String line = s.toString();
                int length = line.length();

                if (length > MAX_CHARACTERS) {
                    int color = ContextCompat.getColor(
                            holder.rootView.getContext(), R.color.textColorPrimaryDark);
                    ForegroundColorSpan spanToAdd = new ForegroundColorSpan(color);
                    holder.nameEdit.setTag(spanToAdd);
                    s.setSpan(spanToAdd, MAX_CHARACTERS, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        });

        //Firearm
        holder.firearmContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return; }

                Profile p = profiles.get(pos);

                AppUtils.hideKeyboard(holder.rootView.getContext());
                if (listener.onFirearmClicked(p, holder)) {
                    return;
                }
                if (holder.firearmExpandable.isExpanded()) {
                    holder.firearmExpandable.collapse();
                    animateArrow(holder.firearmArrow, false);
                }else {
                    if (holder.ammoExpandable.isExpanded()) {
                        holder.ammoExpandable.collapse();
                    }
                    holder.firearmExpandable.expand();
                    animateArrow(holder.firearmArrow, true);
                }

            }
        });
        // Each edit in the firearm table reports the profile through onItemChanged and refreshes
        // the arrow, which switches between the open arrow and the incomplete icon as the firearm
        // becomes complete or incomplete.
        holder.firearmSettings.setOnChangedListener(new SettingsTable.OnChangedListener() {
            @Override
            public void onChanged() {
                if (DEBUG) Log.d(LOG_TAG, "firearm changed");
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return; }

                Profile p = profiles.get(pos);
                listener.onItemChanged(p);

                updateFirearmArrow(p, holder);
            }
        });
        // Same rename flow as the profile name, except that a new name is written into p.firearm
        // here before onItemChanged is called.
        holder.firearmContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return false;}

                final Profile p = profiles.get(pos);
                holder.firearmNameEdit.setOnEditDoneListener(new InlineEditText.OnEditDoneListener() {
                    @Override
                    public void onEditDone(String value) {
                        value = value.trim();
                        if (value.equals(p.firearm.name) || value.isEmpty()) {
                            holder.firearmNameEdit.setText(p.firearm.name);
                        } else {
                            p.firearm.name = value;
                            listener.onItemChanged(p);
                        }
                    }
                });
                holder.firearmNameEdit.startEditing();
                return true;
            }
        });


        //Ammo
        holder.ammoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return; }

                Profile p = profiles.get(pos);

                AppUtils.hideKeyboard(holder.rootView.getContext());
                if (listener.onAmmoClicked(p, holder)) {
                    return;
                }
                if (holder.ammoExpandable.isExpanded()) {
                    holder.ammoExpandable.collapse();
                    animateArrow(holder.ammoArrow, false);
                }else {
                    if (holder.firearmExpandable.isExpanded()) {
                        holder.firearmExpandable.collapse();
                    }
                    holder.ammoExpandable.expand();
                    animateArrow(holder.ammoArrow, true);
                }

            }
        });
        // Reports ammo table edits through onItemChanged and refreshes the ammo arrow for the new
        // completeness.
        holder.ammoSettings.setOnChangedListener(new SettingsTable.OnChangedListener() {
            @Override
            public void onChanged() {
                if (DEBUG) Log.d(LOG_TAG, "ammo changed");
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return; }

                Profile p = profiles.get(pos);
                listener.onItemChanged(p);
                updateAmmoArrow(p, holder);
            }
        });
        // Renames the ammo the same way as the firearm: a new name is written into p.ammo, then
        // onItemChanged is called.
        holder.ammoContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) { return false; }
                final Profile p = profiles.get(pos);
                holder.ammoNameEdit.setOnEditDoneListener(new InlineEditText.OnEditDoneListener() {
                    @Override
                    public void onEditDone(String value) {
                        value = value.trim();
                        if (value.equals(p.ammo.name) || value.isEmpty()) {
                            holder.ammoNameEdit.setText(p.ammo.name);
                        } else {
                            p.ammo.name = value;
                            listener.onItemChanged(p);
                        }
                    }
                });
                holder.ammoNameEdit.startEditing();
                return true;
            }
        });

        return holder;
    }



    /**
     * Unlike rebuildFirearm, this does not set the name field. bindProfile calls bindAmmo
     * right after it, and bindAmmo sets the name.
     */
    public void rebuildAmmo(Profile p, ProfileViewHolder holder) {
        //Update ammo settings
        holder.ammoSettings.rebuildRows();
        holder.ammoSettings.setAmmo(p.ammo);
        updateAmmoArrow(p, holder);
    }

    /**
     * animateArrow checks the tag stored next to the image. A complete firearm gets the open
     * arrow, turned 180 when its section is expanded and 0 when collapsed. An incomplete one gets
     * the incomplete icon with no rotation.
     */
    public void updateFirearmArrow(Profile p, final ProfileViewHolder profileVH) {
        if (p.firearm.isComplete()) {
            profileVH.firearmArrow.setImageResource(R.drawable.ic_arrow_open);
            profileVH.firearmArrow.setTag(R.drawable.ic_arrow_open);
            if (profileVH.firearmExpandable.isExpanded()) {
                profileVH.firearmArrow.setRotation(180);
            }else {
                profileVH.firearmArrow.setRotation(0);
            }
        }else {
            profileVH.firearmArrow.setImageResource(R.drawable.ic_incomplete);
            profileVH.firearmArrow.setTag(R.drawable.ic_incomplete);
            profileVH.firearmArrow.setRotation(0);
        }
    }
    /**
     * Ammo counterpart of updateFirearmArrow, with the same tag and rotation rules.
     */
    public void updateAmmoArrow(Profile p, final ProfileViewHolder holder) {
        if (p.ammo.isComplete()) {
            holder.ammoArrow.setImageResource(R.drawable.ic_arrow_open);
            holder.ammoArrow.setTag(R.drawable.ic_arrow_open);
            if (holder.ammoExpandable.isExpanded()) {
                holder.ammoArrow.setRotation(180);
            }else {
                holder.ammoArrow.setRotation(0);
            }

        }else {
            holder.ammoArrow.setImageResource(R.drawable.ic_incomplete);
            holder.ammoArrow.setTag(R.drawable.ic_incomplete);
            holder.ammoArrow.setRotation(0);
        }
    }
    public void bindAmmo(Profile p, ProfileViewHolder holder) {
        // bindProfile calls this right after rebuildAmmo, so the ammo settings and arrow are set
        // twice on each bind.
        holder.ammoNameEdit.setText(p.ammo.name);
        holder.ammoSettings.setAmmo(p.ammo);

        updateAmmoArrow(p, holder);
    }

    public void ensureUnitsMode() {
        // Writes 2 to the global unit setting only when it currently holds another value.
        if (UnitSettings.getUnitSystem() != 2) {
            UnitSettings.setUnitSystem(2);
        }
    }



}
