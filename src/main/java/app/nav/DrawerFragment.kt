/*
 * Builds a navigation drawer from an ACNav: a logo, a line with the app name and version, and a
 * list of action cells shown through an ActionElementAdapter. The host is taken from the attaching
 * activity when it is a HostActivity. setNav must be called before the view is created, because
 * the logo and cells are read only then. Choosing a list item may select the host's nav position,
 * then runs the cell's action and closes the drawer; a leftward swipe on the container or the list
 * also closes it. selectItem only reaches the adapter after the view has been created.
 */
package app.nav

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.host.HostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.string as StringIds
import com.pelrolin.myach.R.id as ViewIds
import app.util.AssetUtil
import app.util.ImageUtil
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ActionElementAdapter

class DrawerFragment : Fragment() {

    companion object DrawerCompanion {
        private val TAG = "ACDrawerFragment"
    }

    private var touchArea: ViewGroup? = null
    private var host: HostActivity? = null
    private var adapter: ActionElementAdapter? = null
    private var nav: ACNav? = null
    private var drawerTouchStartX: Float = 0.toFloat()
    private var listTouchStartX: Float = 0.toFloat()

    fun closeDrawer() {
        host?.hideMainFragments()
    }

    /**
     * Share and email actions, matched without regard to case, leave the nav selection unchanged;
     * any other type, including a null one, selects the clicked position first. The drawer closes
     * after every click, even when the host or the element is missing.
     */
    private val onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        val element = adapter?.getElement(position)
        val activity = host
        if (activity != null && element != null) {
            val action = element.action
            val type = action?.type
            if (type != null) {
                Log.i(TAG, type)
            }
            if (!(type.equals("shareApplication", true)) &&
                !(type.equals("sendEmail", true))) {
                activity.selectNavPosition(position)
            }
            element.getAction(activity).execute()
        }
        closeDrawer()    // close the drawer
    }

    fun selectItem(position: Int) {
        adapter?.setSelectedPosition(position)
    }

    fun setNav(nav: ACNav) {
        this.nav = nav
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        val a = activity
        if (a is HostActivity) {
            host = a
        }
        Log.d(TAG, "onAttach()::")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val a = activity
        if (a is HostActivity) {
            host = a
        }
        Log.d(TAG, "onAttach()::")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(LayoutIds.drawer, container, false)
        val logoImageView = rootView.findViewById<View>(ViewIds.logo) as ImageView
        val logo = nav?.logo ?: ""

        host?.let {
            val path = AssetUtil.resolvePath(it, "config/img", logo)
            ImageUtil.setImage(it, path, logoImageView)
        }

        val titleTextView = rootView.findViewById<View>(ViewIds.title) as TextView

        // Stays at "0.0" when there is no host, when the lookup throws, or when the package has no
        // version name; errors are swallowed so the title is still set.
        var versionName = "0.0"

        try {
            val host = host
            val packageName = host?.packageName
            val packageMan = host?.packageManager
            val p: PackageInfo? = packageMan?.let { packageName?.let { it1 -> it.getPackageInfo(it1, 0) } }
            p?.versionName?.let { versionName = it }
        }
        catch (ex: Exception) {
        }
        titleTextView.text = host?.getString(StringIds.appName) + "\nVersion " + versionName

        val actionAdapter = ActionElementAdapter(inflater)
        adapter = actionAdapter
        actionAdapter.setElements(nav?.cells)

        val touchGroup = rootView.findViewById<View>(ViewIds.drawerContainer) as ViewGroup
        touchArea = touchGroup
        // Returning true consumes every event on the container. A drag that ends more than 80
        // pixels left of where it started closes the drawer: down at 300 and up at 200 gives -100,
        // which is below -80.
        touchGroup.setOnTouchListener { view, motionEvent ->
            val touchX = motionEvent.getAxisValue(MotionEvent.AXIS_X)
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                drawerTouchStartX = touchX
            }
            else if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (touchX - drawerTouchStartX < -80.0f) {  // swipe left, closing
                    host?.hideMainFragments()
                }
            }
            return@setOnTouchListener true
        }

        val listView = rootView.findViewById<View>(ViewIds.drawerList) as ListView

        listView.setAdapter(actionAdapter)
        listView.onItemClickListener = onItemClickListener
        // Same leftward-swipe check, but returning false lets the list keep scrolling and
        // delivering item clicks.
        listView.setOnTouchListener { view, motionEvent ->
            val touchX = motionEvent.getAxisValue(MotionEvent.AXIS_X)
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                listTouchStartX = touchX
            }
            else if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (touchX - listTouchStartX < -80.0f) {
                    host?.hideMainFragments()
                }
            }
            false
        }
        return rootView
    }
}
