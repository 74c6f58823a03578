/*
 * Runs the server list screen. On create it lists the saved servers at once, then imports the
 * first page of remote nodes in the background and lists the servers again. A search by country
 * does the same with that country's results. Tapping a server, or changing the routing mode,
 * writes a config for the selected server, and the routing position is kept in MMKV settings. The
 * create-and-save methods pass form fields to the protocol config utils and return the new
 * profile's GUID. Logout calls VpnRepository.logout and then starts LoginActivity as a new task.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.billing.BillingManager
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.repository.VpnRepository
import com.belvetec.ang.databinding.SpinnerItemRoutingBinding
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.RefConfigWriter
import com.belvetec.ang.util.RemoteNodeImporter
import com.belvetec.ang.util.RemoteNodeProcessor
import com.belvetec.ang.util.ShadowsocksConfigUtil
import com.belvetec.ang.util.TrojanConfigUtil
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.VlessConfigUtil
import com.belvetec.ang.util.VmessConfigUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Settings key that holds the routing spinner's chosen position.
         */
        private const val PREF_ROUTING_INDEX = "pref_cur_routing_index"
        /**
         * Product ID handed to BillingManager when the subscribe button is pressed.
         */
        private const val SUBSCRIPTION_ID = "vip_subscription"
    }

    /**
     * Shows one label per saved server, in the same order as serverGuids.
     */
    private lateinit var serverAdapter: ArrayAdapter<String>
    /**
     * Runs parallel to the adapter's rows, so row n belongs to serverGuids[n]. showServers
     * replaces both together.
     */
    private var serverGuids = listOf<String>()
    /**
     * GUID of the last tapped server, null until a row is tapped. writeConfig does nothing while
     * it is null.
     */
    private var selectedGuid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        serverAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1)
        val serverList = findViewById<ListView>(R.id.lv_servers)!!
        serverList.adapter = serverAdapter
        // position indexes serverGuids directly. This holds because showServers fills the adapter
        // and serverGuids from the same list.
        serverList.setOnItemClickListener { _, _, position, _ ->
            selectedGuid = serverGuids[position]
            writeConfig()
        }
        setupRoutingSpinner()
        findViewById<Button>(R.id.btn_search)!!.setOnClickListener {
            val country = findViewById<EditText>(R.id.et_country)!!.text.toString().trim()
            // The trimmed country text goes to the search as it is, including when it is empty.
            importNodes { RemoteNodeImporter.searchNodes(country) }
        }
        findViewById<Button>(R.id.btn_subscribe)!!.setOnClickListener {
            BillingManager.launchSubscriptionPurchase(this, SUBSCRIPTION_ID)
        }
        findViewById<Button>(R.id.btn_logout)!!.setOnClickListener {
            lifecycleScope.launch {
                // Builds a fresh repository over this activity's preferences. The login screen
                // starts only after logout returns.
                VpnRepository(PreferencesManager(this@MainActivity)).logout()
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // from the login screen cannot reach this one.
                startActivity(Intent(this@MainActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
        // Shows what is already stored before the network import, so the list is not blank while
        // nodes load.
        showServers()
        importNodes { RemoteNodeImporter.importPagedNodes(0) }
    }

    /** Fetches and saves nodes off the main thread, then lists the saved servers again. */
    private fun importNodes(fetch: () -> String?) {
        lifecycleScope.launch {
            // fetch runs inside the IO context too, so its network call stays off the main thread.
            // A null result is passed on to processRemoteNodes as it is.
            withContext(Dispatchers.IO) { RemoteNodeProcessor.processRemoteNodes(this@MainActivity, fetch()) }
            // After withContext the code is back on the main thread, and the list is rebuilt from
            // storage rather than from the fetch result.
            showServers()
        }
    }

    private fun showServers() {
        // Reads the GUID list, and for each row the profile and its affiliation record, from MMKV
        // on the main thread.
        serverGuids = MmkvManager.decodeServerList()
        serverAdapter.clear()
        // Example: remarks Node A with speed 12 MB/s gives "Node A  12 MB/s". With no affiliation
        // record, trim leaves "Node A". A missing profile prints as "null".
        serverAdapter.addAll(serverGuids.map { guid ->
            val speed = MmkvManager.decodeServerAffiliationInfo(guid)?.speed.orEmpty()
            "${MmkvManager.decodeServerConfig(guid)?.remarks}  $speed".trim()
        })
    }

    private fun setupRoutingSpinner() {
        val spinner = findViewById<Spinner>(R.id.spinner_routing)!!
        // Resource 0 is passed because getView and getDropDownView both build
        // SpinnerItemRoutingBinding themselves and never use the adapter's own layout.
        spinner.adapter = object : ArrayAdapter<String>(this, 0, resources.getStringArray(R.array.routing_modes)) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = item(position, convertView, parent)

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) = item(position, convertView, parent)

            private fun item(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled view is bound again instead of inflated. bind needs the root of that
                // same layout, which holds because item produced every view this adapter hands
                // out.
                val binding = convertView?.let { SpinnerItemRoutingBinding.bind(it) }
                    ?: SpinnerItemRoutingBinding.inflate(layoutInflater, parent, false)
                binding.text1.text = getItem(position)
                return binding.root
            }
        }
        // Restores the saved position, or 0 when none was saved.
        spinner.setSelection(MmkvManager.decodeSettingsInt(PREF_ROUTING_INDEX, 0))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Saves the position, then rewrites the chosen server's config. With no server
                // tapped, only the position is saved.
                MmkvManager.encodeSettings(PREF_ROUTING_INDEX, position)
                writeConfig()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Writes config.json for the chosen server: one outbound of its protocol. */
    private fun writeConfig() {
        // Stops when no server has been tapped or when its profile is gone from storage.
        val profile = selectedGuid?.let { MmkvManager.decodeServerConfig(it) } ?: return
        // The profile's password field becomes the user id, with alterId 0, whatever the protocol.
        val user = V2rayConfig.UsersBean(id = profile.password, alterId = 0)
        // serverPort is text, and parseInt gives 0 for a missing or bad value. For example, "443"
        // becomes 443 and "x" becomes 0.
        val server = V2rayConfig.VnextBean(profile.server, Utils.parseInt(profile.serverPort), listOf(user))
        // Example: TROJAN becomes "trojan".
        val outbound = V2rayConfig.OutboundBean(profile.configType.name.lowercase(), V2rayConfig.OutSettingsBean(listOf(server)))
        RefConfigWriter.writeIfPossible(this, V2rayConfig(listOf(outbound)))
    }

    /**
     * Maps the form's streamSecurity onto the util's security parameter, passes the rest by name,
     * and returns the util's GUID.
     */
    fun createAndSaveVlessConfig(
        remarks: String, address: String, port: String, id: String, encryption: String,
        network: String, streamSecurity: String, host: String, path: String, headerType: String,
        sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = VlessConfigUtil.createAndSaveVlessConfig(
        remarks = remarks, address = address, port = port, id = id, encryption = encryption,
        network = network, security = streamSecurity, sni = sni, fingerprint = fingerprint,
        alpn = alpn, allowInsecure = allowInsecure, host = host, path = path, headerType = headerType
    )

    /** tunnelPath carries the same vmess_path as path; the util has one path field. */
    fun createAndSaveVmessConfig(
        remarks: String, address: String, port: String, id: String, security: String,
        network: String, headerType: String, host: String, path: String, tunnelPath: String,
        streamSecurity: String, sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = VmessConfigUtil.createAndSaveVmessConfig(
        remarks = remarks, address = address, port = port, id = id, security = security,
        network = network, headerType = headerType, host = host, path = path.ifEmpty { tunnelPath },
        securityType = streamSecurity, sni = sni, fingerprint = fingerprint, alpn = alpn,
        allowInsecure = allowInsecure
    )

    /** tunnelPath carries the same ss_path as path; the util has one path field. */
    fun createAndSaveShadowsocksConfig(
        remarks: String, address: String, port: String, password: String, method: String,
        network: String, headerType: String, host: String, path: String, tunnelPath: String,
        streamSecurity: String, sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = ShadowsocksConfigUtil.createAndSaveShadowsocksConfig(
        remarks = remarks, address = address, port = port, password = password, method = method,
        network = network, headerType = headerType, host = host, path = path.ifEmpty { tunnelPath },
        securityType = streamSecurity, sni = sni, fingerprint = fingerprint, alpn = alpn,
        allowInsecure = allowInsecure
    )

    /**
     * Passes streamSecurity as securityType. The util validates the input and throws
     * IllegalArgumentException before anything is saved.
     */
    fun createAndSaveTrojanConfig(
        remarks: String, address: String, port: String, password: String, network: String,
        streamSecurity: String, sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = TrojanConfigUtil.createAndSaveTrojanConfig(
        remarks = remarks, address = address, port = port, password = password, network = network,
        securityType = streamSecurity, sni = sni, fingerprint = fingerprint, alpn = alpn,
        allowInsecure = allowInsecure
    )
}
