package com.example.myapplication

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A custom RecyclerView adapter for a one-column list of device names found during the scanning
 * process.
 */
class DeviceNameAdapter : RecyclerView.Adapter<DeviceNameAdapter.ViewHolder>() {

    /**
     * Entries are kept in insertion order and are never deduplicated, so the same name found twice
     * appears twice.
     */
    private val dataSet: ArrayList<String> = ArrayList()
    /**
     * Stays null until setOnItemClickListener is called; clicks before that only highlight and
     * log.
     */
    private var listener: ((Int) -> Unit)? = null

    /**
     * Represents a viewholder for the device name list item.
     *
     * @param v the View shown in the viewholder
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val textView: TextView = v.findViewById(R.id.deviceNameTextView)

        /**
         * The click handler is attached once per holder, not per bind, so it reads adapterPosition
         * at click time rather than capturing a position.
         */
        init {
            //highlight list item
            v.setOnClickListener {
                // The accent colour lasts only until this holder is rebound, since
                // onBindViewHolder resets it to white.
                val colorValue = ContextCompat.getColor(v.context, R.color.colorAccent)
                itemView.setBackgroundColor(colorValue)
                Log.d(TAG, "Element ${adapterPosition} clicked.")
                listener?.invoke(adapterPosition)
            }
        }
    }

    /**
     * Inflates list item view and creates ViewHolder instances.
     *
     * @return a [ViewHolder] object for the list view
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.device_name_list_item,
                viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * Binds the content to the ViewHolder from the [dataSet] at the specific position.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        Log.d(TAG, "Element $position set.")

        // Reset to white on every bind because recycled holders may still carry the accent
        // highlight from an earlier click.
        val colorValue = ContextCompat.getColor(viewHolder.itemView.context, R.color.colorWhite)
        viewHolder.itemView.setBackgroundColor(colorValue)

        viewHolder.textView.text = dataSet[position]
    }

    /**
     * Returns the size of the dataset.
     *
     * @return the size of the dataset in an [Int]
     */
    override fun getItemCount() = dataSet.size

    /**
     * Adds a new device name to the dataset
     *
     * @param deviceName the BLE device name
     */
    fun add(deviceName: String) {
        dataSet.add(deviceName)
        // Each add redraws the whole list, which also clears any highlighted item.
        notifyDataSetChanged()
    }

    /**
     * Sets a new [listener] for a device name click events.
     *
     * @param listener a lambda with the clicked adapter position used for further processing
     */
    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Clears the dataset.
     */
    fun clear() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    companion object {
        private val TAG = "DeviceNameAdapter"
    }
}
