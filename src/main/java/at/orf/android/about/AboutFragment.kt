package at.orf.android.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.orf.android.R
import java.util.Calendar

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView?>(R.id.version)?.text =
            "Letztes Update: Version 2.0.10 (100034)"
        requireView().findViewById<TextView?>(R.id.imprint)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                openLink(R.string.imprint_url_oe3_imprint)
            }
        })

        // The range ends at the device's current calendar year, read each time the view is
        // created.
        requireView().findViewById<TextView?>(R.id.copy_right)?.text =
            "© 2008 - ${Calendar.getInstance().get(Calendar.YEAR)} ORF"

        // This lookup is non-nullable, so the layout must contain the about view.
        requireView().findViewById<TextView>(R.id.about).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                openLink(R.string.imprint_url_about)
            }
        })
    }

    /**
     * link is a string resource id whose text is parsed as a URI and opened with ACTION_VIEW.
     */
    private fun openLink(link: Int) {
        val uri = Uri.parse(getString(link))
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
