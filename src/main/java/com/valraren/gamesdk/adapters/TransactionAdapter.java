/*
 * Shows a list of Transaction records in an AdapterView, one row per item, reading directly from
 * the list passed to the constructor. getView inflates a row only when no recycled view is
 * offered. It caches the row's three text views in a ViewHolder stored as the row's tag, then
 * fills them with the name and with the time and amount formatted through AssetReader.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.Transaction;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

public class TransactionAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private List<Transaction> transactions;


	public TransactionAdapter(Context context, List<Transaction> transactions) {
		this.context = context;
		this.transactions = transactions;
		// The inflater is fetched once here and reused for every new row that getView inflates.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available for reuse, so a new one is inflated and its
		// views are looked up once; a recycled row gets its holder back from the tag, which skips
		// the findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_transaction_item, parent, false);
			holder = new ViewHolder();
			holder.nameView = (ScoinTextView) convertView.findViewById(R.id.txt_sv_name);
			holder.timeView = (ScoinTextView) convertView.findViewById(R.id.txt_trans_time);
			holder.amountView = (ScoinTextView) convertView.findViewById(R.id.txt_trans_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Transaction transaction = (Transaction) getItem(position);
		holder.nameView.setText(transaction.name);
		holder.timeView.setText(AssetReader.formatDate(transaction.time));
		holder.amountView.setText(AssetReader.formatAmount(transaction.amount));

		return convertView;
	}

	@Override
	public int getCount() {
		return transactions.size();
	}

	@Override
	public Object getItem(int position) {
		return transactions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it stays with the position rather than following an
		// item if the list is reordered.
		return position;
	}

	private static class ViewHolder {
		ScoinTextView nameView;
		ScoinTextView timeView;
		ScoinTextView amountView;
	}
}
