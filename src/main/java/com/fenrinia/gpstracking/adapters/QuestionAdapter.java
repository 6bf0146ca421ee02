/*
 * Shows a list of question/answer pairs in a RecyclerView, where each row's answer can be expanded
 * or collapsed. Expanded rows are remembered as adapter positions in expandedPositions, and
 * onBindViewHolder reads that list to show or hide the answer and to pick the expand or collapse
 * icon. A click on a row's title or icon reaches the most recently constructed adapter through the
 * static instance field, toggles that position and rebinds every row.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.model.StringPair;

import java.util.ArrayList;
import java.util.List;

public final class QuestionAdapter extends RecyclerView.Adapter
{
	/**
	 * Each constructor call sets this, so the click handlers of every holder act on the latest
	 * adapter created.
	 */
	private static QuestionAdapter instance;
	
	private List<StringPair> questions;
	/**
	 * Positions of rows whose answers are shown. A position is added on one click and removed on
	 * the next, so the list holds no duplicates.
	 */
	private ArrayList<Integer> expandedPositions;
	private Context context;
	
	public QuestionAdapter( Context context, List<StringPair> questions )
	{
		this.questions = questions;
		expandedPositions = new ArrayList<>();
		instance = this;
		this.context = context;
	}
	
	@Override
	public int getItemCount()
	{
		return questions.size();
	}
	
	/**
	 * Only swaps the list reference. The RecyclerView is not notified here, and expandedPositions
	 * still refer to the old row indexes.
	 */
	public void setQuestions( List<StringPair> questions )
	{
		this.questions = questions;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType )
	{
		View rowView = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.support_question_row, viewGroup, false );
		
		QuestionViewHolder viewHolder = new QuestionViewHolder( rowView );
		
		return viewHolder;
	}
	
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder v, int position )
	{
		QuestionViewHolder holder = (QuestionViewHolder) v;
		
		StringPair question = questions.get( position );
		
		holder.questionTitle.setText( question.getFirst() );
		holder.questionAnswer.setText( question.getSecond() );
		
		holder.expandIcon.setColorFilter( ContextCompat.getColor( context, R.color.black ) );
		
		// selectableItemBackgroundBorderless is an API 21 theme attribute, so the borderless
		// ripple is only set from that level up. The TypedArray is recycled as soon as the
		// drawable has been read.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
			TypedArray typedArray = context.obtainStyledAttributes( attrs );
			Drawable backgroundDrawable = typedArray.getDrawable( 0 );
			typedArray.recycle();
			
			holder.expandIcon.setBackground( backgroundDrawable );
		}
		
		// Rows are recycled, so both branches set the visibility and the icon explicitly;
		// otherwise a reused holder would keep the previous row's state.
		if ( expandedPositions.contains( position ) )
		{
			holder.answerRow.setVisibility( View.VISIBLE );
			holder.expandIcon.setImageDrawable( ContextCompat.getDrawable( context, R.drawable.ic_collapse ) );
		}
		else
		{
			holder.answerRow.setVisibility( View.GONE );
			holder.expandIcon.setImageDrawable( ContextCompat.getDrawable( context, R.drawable.ic_expand ) );
		}
	}
	
	public static final class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public TextView questionTitle, questionAnswer;
		public RelativeLayout titleRow, answerRow;
		public ImageView expandIcon;
		
		public QuestionViewHolder( View rowView )
		{
			super( rowView );
			questionTitle = (TextView) rowView.findViewById( R.id.tvQuestionTitle );
			questionAnswer = (TextView) rowView.findViewById( R.id.tvQuestionAnswer );
			
			titleRow = (RelativeLayout) rowView.findViewById( R.id.rlQuestionTitle );
			answerRow = (RelativeLayout) rowView.findViewById( R.id.rlQuestionAnswer );
			expandIcon = (ImageView) rowView.findViewById( R.id.ivExpandQuestion );
			
			expandIcon.setOnClickListener( this );
			titleRow.setOnClickListener( this );
		}
		
		@Override
		public void onClick( View v )
		{
			int adapterPosition = getAdapterPosition();
			QuestionAdapter adapter = QuestionAdapter.instance;
			
			// Toggle the answer of the clicked question
			if ( adapter.expandedPositions.contains( adapterPosition ) )
			{
				// The Integer cast makes remove() drop the matching value. With a plain int it
				// would remove by index instead, and position 5 in a two-element list would throw
				// IndexOutOfBoundsException.
				adapter.expandedPositions.remove( (Integer) adapterPosition );
			}
			else
			{
				adapter.expandedPositions.add( (Integer) adapterPosition );
			}
			
			// Rebinds every row, not only the clicked one, so that the new expanded state is
			// drawn.
			adapter.notifyDataSetChanged();
		}
	}
}
