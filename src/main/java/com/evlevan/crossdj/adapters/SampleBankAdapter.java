/*
 * Backs a list of sample banks, each a name paired with a Boolean flag, using one row layout with
 * a name and two icons. While edit mode is on, rows whose flag is false can be renamed and
 * deleted; rows flagged true are not editable and show only the dots icon. Rename and delete act
 * on the first samples manager of the shared mix session. set, add, remove and renameBank change
 * the adapter's list directly and then refresh it.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdjfree.R;

import java.util.ArrayList;
import java.util.List;

public class SampleBankAdapter extends BaseAdapter {

    Context mContext;
    private LayoutInflater mInflater;
    /**
     * Edit mode; when on, unflagged rows show the rename and delete icons.
     */
    private boolean isEdited = false;
    /**
     * Pairs of bank name and flag. set replaces this with the caller's list itself, so later add
     * or remove calls also change that list.
     */
    List<Pair<String, Boolean>> bankInfos = new ArrayList<Pair<String, Boolean>>();

    public SampleBankAdapter(Context context) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bankInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the bank name, not the pair.
        return bankInfos.get(position).first;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected void resetViewHolder(ViewHolder viewHolder) {
        // Clears the text, hides both icons and drops both click listeners, so a recycled row
        // keeps nothing from the row it showed before.
        viewHolder.textView.setText("");
        viewHolder.leftIconView.setVisibility(View.INVISIBLE);
        viewHolder.rightIconView.setVisibility(View.INVISIBLE);
        viewHolder.rightIconView.setOnClickListener(null);
        viewHolder.leftIconView.setOnClickListener(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused view without a ViewHolder tag is inflated afresh, so the tag read below is not
        // null.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.list_with_two_icons, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.itemName);
            viewHolder.leftIconView = (ImageView) convertView.findViewById(R.id.leftIcon);
            viewHolder.rightIconView = (ImageView) convertView.findViewById(R.id.rightIcon);
            viewHolder.leftIconView.setImageResource(R.drawable.picto_bank_delete);
            viewHolder.leftIconView.setVisibility(View.INVISIBLE);
            viewHolder.rightIconView.setImageResource(R.drawable.dots_evlevan);
            convertView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        resetViewHolder(holder);
        final Pair<String, Boolean> bankDesc = bankInfos.get(position);


        // Three cases: edit mode on an unflagged bank shows rename and delete icons, an unflagged
        // bank outside edit mode shows no icons, and a flagged bank shows only the dots icon.
        if (isEdited && !bankDesc.second) {
            holder.rightIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setImageResource(R.drawable.picto_move_tracks);
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    final View layout = mInflater.inflate(R.layout.dialog_with_edit_text, null);

                    builder.setTitle(R.string.rename_bank_set);
                    builder.setView(layout);

                    // The rename dialog uses the playlist-creation ids for its buttons and text
                    // field.
                    final View okBtn = layout.findViewById(R.id.buttonOkCreatePlaylist);
                    final View cancelBtn = layout.findViewById(R.id.buttonCancelCreatePlaylist);
                    final EditText editText = (EditText) layout.findViewById(R.id.playlistNameField);
                    // The field starts with the current name so it can be edited rather than
                    // retyped.
                    editText.setText(bankDesc.first);

                    // The dialog is created before the button listeners are attached so they can
                    // dismiss it.
                    final AlertDialog dialog = builder.create();
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Empty input just closes the dialog. A non-empty name goes to the
                            // samples manager, and a false result leaves the rename dialog open
                            // and shows a message that the bank already exists.
                            if (editText.getText().toString() != null && !editText.getText().toString().isEmpty()) {
                                if (MixSession.getDjMixInstance().samplesManager(0).renameBank(bankDesc.first, editText.getText().toString())) {
                                    dialog.dismiss();
                                } else {
                                    new AlertDialog.Builder(mContext).setMessage(R.string.this_bank_already_exists)
                                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create().show();
                                }
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });

                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        } else if (!bankDesc.second) {
            holder.rightIconView.setVisibility(View.INVISIBLE);
            holder.leftIconView.setVisibility(View.INVISIBLE);
        } else {
            holder.leftIconView.setVisibility(View.INVISIBLE);
            holder.rightIconView.setVisibility(View.VISIBLE);
            holder.rightIconView.setImageResource(R.drawable.dots_evlevan);
        }
        // The name is set after the icon logic, replacing the text cleared by resetViewHolder.
        holder.textView.setText(bankDesc.first);

        // The delete listener is attached on every row, but the icon is visible only in edit mode
        // on unflagged banks. The deletion goes to the samples manager, and bankInfos itself is
        // not changed here.
        holder.leftIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().samplesManager(0).deleteBank(bankDesc.first, true);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void set(List<Pair<String, Boolean>> bankInfos) {
        this.bankInfos = bankInfos;
        notifyDataSetChanged();
    }

    public void add(Pair<String, Boolean> bank) {
        bankInfos.add(bank);
        notifyDataSetChanged();
    }

    public void remove(String bankName) {
        // Removes only the first unflagged entry with that name; a null name or no match changes
        // nothing and skips the refresh.
        if(bankName != null) {
            int positionToRemove = -1;
            for (int i = 0; i < bankInfos.size(); i++) {
                if (bankName.equals(bankInfos.get(i).first) && !bankInfos.get(i).second) {
                    positionToRemove = i;
                    break;
                }
            }
            if (positionToRemove >= 0) {
                bankInfos.remove(positionToRemove);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Position of the first unflagged bank with that name, or -1 when the name is null or no
     * unflagged entry matches.
     */
    public int getBankIndex(String bankName) {
        int positionReturned = -1;
        if(bankName != null) {
            for (int i = 0; i < bankInfos.size(); i++) {
                if (bankName.equals(bankInfos.get(i).first) && !bankInfos.get(i).second) {
                    positionReturned = i;
                    break;
                }
            }
        }
        return positionReturned;
    }

    public void renameBank(String oldBankName, String newBankName) {
        // Unlike remove, the match ignores the flag. The entry is replaced at the same position,
        // so index 2 stays index 2, and the new pair always has the flag false.
        if(oldBankName != null && newBankName != null) {
            int positionToRemove = -1;
            for (int i = 0; i < bankInfos.size(); i++) {
                if (oldBankName.equals(bankInfos.get(i).first)) {
                    positionToRemove = i;
                    break;
                }
            }
            if (positionToRemove >= 0) {
                bankInfos.remove(positionToRemove);
                bankInfos.add(positionToRemove, new Pair<String, Boolean>(newBankName, false));
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Cached views of one row, stored as the row view's tag.
     */
    class ViewHolder {
        TextView textView;
        ImageView leftIconView;
        ImageView rightIconView;
    }
}
