/*
 * Shows a list of commenters from MelraRelViewModel in loading, error-with-retry and loaded
 * states, and passes row taps back to the view model. The activity subscribes a state observer and
 * a title listener before calling init with the intent extras, and removes both in onPreDestroy. A
 * loaded state replaces the adapter's whole list, while the view model's separate listener reports
 * single-row changes or removals by position. Each row holder reports its current adapter position
 * through the click listener the adapter handed it at creation.
 */
package yo.host.ui.options.comments

import app.activity.BaseHostActivity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melrarel.MelraRelViewModel
import app.melrarel.Commenter
import di.StationsState
import i18n.Strings
import app.startup.Host
import views.ViewUtils
import yo.app.R
import yo.ui.view.ProgressView

class MelraRelActivity : BaseHostActivity(Host.startupGate) {
    private lateinit var viewModel: MelraRelViewModel

    /**
     * Visibility of all three panels is set from the flags before the when, so the branches only
     * fill in content; checkNotNull throws if a null state is delivered.
     */
    private val commentersObserver: (StationsState?) -> Unit = { value ->
        val state = checkNotNull(value)
        ViewUtils.setVisible(progressView, state.isLoading)
        ViewUtils.setVisible(retryView, state.isError)
        ViewUtils.setVisible(listView, state.isLoaded)
        when {
            state.isLoading -> {
                progressView.setText(Strings.translate("Please wait..."))
            }
            state.isError -> {
                messageView.text = state.errorMessage ?: Strings.translate("Error")
                retryButton.text = Strings.translate("Retry")
                // The retry listener is set again on every error state, replacing the previous
                // one, so repeated errors do not stack handlers.
                retryButton.setOnClickListener { viewModel.refresh() }
            }
            state.isLoaded -> {
                // The cast is unchecked, so the state's data must hold Commenter items or binding
                // fails later.
                showCommenters(checkNotNull(state.data) as List<Commenter>)
            }
        }
    }

    private val titleListener: (String) -> Unit = { title = it }

    override fun initHostContent(bundle: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)

        findViewById<Toolbar>(R.id.toolbar).let {
            setSupportActionBar(it)
            it.setNavigationOnClickListener {
                onBackPressed()
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter starts empty so the list has an adapter before data arrives; the click
        // listener must be set next, because onCreateViewHolder copies it into each holder only
        // when the holder is created.
        listView.adapter = CommenterAdapter(emptyList())
        commenterAdapter.setItemClickListener {
            viewModel.onCommenterClick(it)
        }

        viewModel = ViewModelProvider(this).get(MelraRelViewModel::class.java)
        viewModel.state.subscribe(commentersObserver)

        // Single-row updates use the position the view model reports, which must match the
        // adapter's current list, or the wrong row is redrawn or removed.
        viewModel.listener = { state ->
            when {
                state.isChanged -> {
                    commenterAdapter.notifyItemChanged(state.position)
                }
                state.isRemoved -> {
                    commenterAdapter.notifyItemRemoved(state.position)
                }
            }
        }

        viewModel.title.add<String>(titleListener)

        // init runs last so the observer and title listener are already registered when the first
        // state and title arrive.
        viewModel.init(intent.extras)
    }

    override fun onPreDestroy() {
        // The view model can outlive the activity, so both callbacks are removed here to stop it
        // updating views of a destroyed activity.
        viewModel.state.unsubscribe(commentersObserver)
        viewModel.title.remove(titleListener)
        super.onPreDestroy()
    }

    /**
     * These getters look the view up on every access; this one throws if no adapter has been set.
     */
    private val commenterAdapter: CommenterAdapter get() = checkNotNull(listView.adapter) as CommenterAdapter

    private val messageView: TextView get() = retryView.findViewById(R.id.message)

    private val listView: RecyclerView get() = findViewById(R.id.list)

    private val progressView: ProgressView get() = findViewById(R.id.progress)

    private val retryButton: Button get() = retryView.findViewById(R.id.button)

    private val retryView: View get() = findViewById(R.id.retry)

    private fun showCommenters(commenters: List<Commenter>) {
        commenterAdapter.setCommenters(commenters)
        // The whole list is swapped, so a full refresh is used instead of per-item notifications.
        commenterAdapter.notifyDataSetChanged()
    }

    private class CommenterAdapter(private var commenters: List<Commenter>) :
        RecyclerView.Adapter<CommenterViewHolder>() {
        private var itemClickListener: ((Int) -> Unit)? = null

        override fun getItemCount(): Int = commenters.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view =
                ViewUtils.getLayoutInflater(parent).inflate(R.layout.commenter_list_item, parent, false)
            val holder = CommenterViewHolder(view)
            holder.setClickListener(itemClickListener)
            return holder
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }

        fun setItemClickListener(clickListener: ((idx: Int) -> Unit)?) {
            itemClickListener = clickListener
        }

        fun setCommenters(list: List<Commenter>) {
            commenters = list
        }
    }

    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView get() = itemView.findViewById(R.id.text)
        private val button: Button get() = itemView.findViewById(R.id.button)
        private val progressView: View get() = itemView.findViewById(R.id.progress)
        private var clickListener: ((Int) -> Unit)? = null

        private fun onUnblockClicked(holder: CommenterViewHolder, ignore: View) {
            // -1 means the holder is no longer bound to an adapter position
            if (holder.bindingAdapterPosition != -1) {
                // The position is read at click time rather than at bind time, so it stays correct
                // after earlier rows are removed.
                holder.clickListener?.invoke(holder.bindingAdapterPosition)
            }
        }

        fun bind(item: Commenter) {
            textView.setText(item.name)
            // A selected item hides the Unblock button and shows the row's progress view instead;
            // an unselected item does the opposite.
            ViewUtils.setShown(button, !item.selected)
            button.setText(Strings.translate("Unblock"))
            button.setOnClickListener {
                onUnblockClicked(this, it)
            }
            ViewUtils.setVisible(progressView, item.selected)
        }

        fun setClickListener(listener: ((Int) -> Unit)?) {
            clickListener = listener
        }
    }
}
