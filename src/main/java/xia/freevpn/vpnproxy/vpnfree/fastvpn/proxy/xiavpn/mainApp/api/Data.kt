/*
 * Holds the plain models that Gson fills from the remote JSON, along with their parsed forms.
 * Every field is nullable and mutable, so absent JSON keys come through as null and readers must
 * supply defaults. ServerConfig's categories keep their configs as raw strings, while
 * ParsedServerConfig and ParsedCategory carry StrConfig objects instead. ParsedCategory plugs
 * straight into the expandable list adapter. Ad carries three version lists beside three
 * VersionConfig groups, each with ad units, update info, a server file name and a personal ad.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem

/**
 * The remote configs as Gson reads them, and the parsed forms that ServerManager builds from them.
 */
class Data {
    class Category(var visible: Boolean?, var name: String?, var img: String?, var configs: List<String>?)

    class ServerConfig(
        var default: String?,
        var type: Int?,
        var o: Int?,
        var s: Int?,
        var retry: Int?,
        var defaults: Map<String, String>?,
        var switch: Boolean?,
        var categories: List<Category>?
    )

    class ParsedServerConfig(
        var default: String?,
        var p1: String?,
        var type: Int?,
        var o: Int?,
        var s: Int?,
        var retry: Int?,
        var defaults: Map<String, String>?,
        var categories: MutableList<ParsedCategory>?,
        var switch: Boolean?
    )

    class ParsedCategory(
        var visible: Boolean?,
        var name: String?,
        var img: String?,
        var configs: MutableList<StrConfig>?
    ) : ParentListItem {
        /**
         * The expandable adapter reads this list as the category's child rows.
         */
        override fun getChildItemList(): List<*>? = configs

        /**
         * Categories start collapsed, so pinging only begins when the user expands one.
         */
        override fun isInitiallyExpanded(): Boolean = false
    }

    class StrConfig(
        var config: String?,
        var decrypted: String?,
        var ping: Int?,
        var ip: String?,
        var img: String?,
        var name: String?,
        var label: String?
    )

    class Place(var switch: Boolean?, var useGood: Boolean?)

    class AdUnit(var places: List<Place>?, var goodAdId: String?, var normalAdId: String?)

    class PersonalAd(
        var switch: Boolean?,
        var lastVersion: Int?,
        var url: String?,
        var image: String?,
        var title: String?,
        var titleFa: String?,
        var desc: String?,
        var descFa: String?,
        var button: String?,
        var buttonFa: String?
    )

    class Update(
        var switch: Boolean?,
        var lastVersion: Int?,
        var isForce: Boolean?,
        var googlePlay: String?,
        var direct: String?,
        var telegram: String?
    )

    class VersionConfig(
        var switch: Boolean?,
        var inter: AdUnit?,
        var banner: AdUnit?,
        var native: AdUnit?,
        var rewarded: AdUnit?,
        var open: AdUnit?,
        var pre: String?,
        var serverFile: String?,
        var update: Update?,
        var personalAd: PersonalAd?,
        var shareText: String?
    )

    class Ad(
        var blackVersions: List<Int>?,
        var playVersions: List<Int>?,
        var commonVersions: List<Int>?,
        var blackConfig: VersionConfig?,
        var playConfig: VersionConfig?,
        var commonConfig: VersionConfig?,
        var dcAfter: Int?
    )
}
