/*
 * Lists the categories held by the host Startup activity and opens CategoryProjects for the one
 * the user taps. onCreateView inflates the layout and, only while the fragment is attached, takes
 * the host's categoryItems and calls initProjects. initProjects sets up the RecyclerView with an
 * item decoration, a linear layout manager and a CategoriesAdapter. The host must be a Startup
 * activity, or the cast throws.
 */
package ir.calvinor.apl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.library.EasyItemDecoration

import ir.calvinor.apl.Adapters.CategoriesAdapter
import ir.calvinor.apl.Models.Category

import java.util.ArrayList

class Categories : Fragment() {
    /**
     * Set only in onCreateView while the fragment is attached, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var categoryItems: ArrayList<Category>
    internal lateinit var view: View


    /**
     * Only calls the base implementation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.categories, container, false)

        if (isOk()) {
            categoryItems = (activity!! as Startup).categoryItems

            initProjects()
        }


        return view
    }

    fun initProjects() {
        if (!isOk()) {
            return
        }
        // Divider drawing is off everywhere, with a divider width of 5, the same as the cart list.
        val config = EasyItemDecoration.Builder()
            .setDrawDivider(false)
            .setDividerWidth(5f)
            .setDrawStartDivider(false)
            .setDrawEndDivider(false)
            .build()
        view.findViewById<RecyclerView>(R.id.projects)
            .addItemDecoration(config)
        view.findViewById<RecyclerView>(R.id.projects).layoutManager =
            LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.projects).adapter =
            CategoriesAdapter(
                requireContext(),
                categoryItems,
                object : CategoriesAdapter.OnItemClickListener {
                    override fun onItemClick(category: Category) {
                        // The opened activity receives the category's id under the key "id" and
                        // its name under "title".
                        val intent = Intent(activity, CategoryProjects::class.java)
                        intent.putExtra("id", category.id)
                        intent.putExtra("title", category.name)
                        startActivity(intent)
                    }
                })
    }

    // True while the fragment is attached to an activity
    fun isOk(): Boolean {
        return isAdded && activity != null
    }

}
