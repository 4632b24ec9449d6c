/*
 * Holds one World Cup match parsed from JSON and turns it into a PlanInfo the app can store and
 * show. The secondary constructor reads the JSON and compacts the timestamp. toPlanInfo builds a
 * title from teams, score, winner and status, converts the time, and carries user-set fields over
 * from an earlier plan for the same match. getISO and getCountryName together turn a team code
 * into a country name in the device language.
 */
package com.zaldevel.myday.events.world_cup_2018

import android.content.Context
import com.neovisionaries.i18n.CountryCode
import com.zaldevel.myday.R
import com.zaldevel.myday.Utils
import com.zaldevel.myday.model.PlanInfo
import org.dmfs.rfc5545.DateTime
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

data class MatchInfo(

    var fifa_id: String,
    var datetime: String,
    var home_team_code: String,
    var home_team_goals: Int,
    var away_team_code: String,
    var away_team_goals: Int,
    var winner_code: String,
    var status: String
) {

    /**
     * Throws JSONException if a required string or team object is missing, while absent goals
     * become 0. Stripping dashes and colons turns 2018-06-14T15:00:00Z into 20180614T150000Z, the
     * compact form parsed in toPlanInfo.
     */
    @Throws(JSONException::class)
    constructor(matchJson: JSONObject) : this(
        matchJson.getString("fifa_id"),
        matchJson.getString("datetime").replace("-", "", true).replace(":", "", true),
        matchJson.getJSONObject("home_team").getString("code"),
        matchJson.getJSONObject("home_team").optInt("goals"),
        matchJson.getJSONObject("away_team").getString("code"),
        matchJson.getJSONObject("away_team").optInt("goals"),
        matchJson.getString("winner_code"),
        matchJson.getString("status")
    )

    fun toPlanInfo(context: Context, oldPlan: PlanInfo? = null): PlanInfo {

        val planInfo = PlanInfo()
        // Reusing the old id makes the result stand for the existing plan; with no old plan the id
        // is -1.
        planInfo.id = oldPlan?.id ?: -1 //Important!
        // fifa_id must be numeric or toLong throws NumberFormatException; leading zeros are
        // dropped, so "0300" gives "1#300".
        planInfo.external_id = "1#${this.fifa_id.toLong()}"
        // A TBD code shows a localized placeholder instead of a country name.
        val homeTeam: String = if (this.home_team_code != "TBD") {
            getCountryName(getISO(this.home_team_code))
        } else {
            context.resources.getString(R.string.team_will_be_determined)
        }
        val awayTeam: String = if (this.away_team_code != "TBD") {
            getCountryName(getISO(this.away_team_code))
        } else {
            context.resources.getString(R.string.team_will_be_determined)
        }

        //set titile
        when {
            // Winner checks come first, so a decided match gets the winner symbol whatever its
            // status, placed before the home name or after the away name. Otherwise status picks
            // the form, and any unlisted status falls to else with the score but no winner mark.
            this.home_team_code == this.winner_code ->
                planInfo.title =
                "\u2714 \uD83C\uDFC6$homeTeam ${this.home_team_goals}:${this.away_team_goals} $awayTeam"


            this.away_team_code == this.winner_code ->
                planInfo.title =
                "\u2714 $homeTeam ${this.home_team_goals}:${this.away_team_goals} $awayTeam\uD83C\uDFC6"


            this.status == "future" ->
                planInfo.title =
                "$homeTeam - $awayTeam"

            this.status == "in progress" ->
                planInfo.title =
                "\uD83D\uDD34 $homeTeam ${this.home_team_goals}:${this.away_team_goals} $awayTeam"

            this.status == "pending_correction" ->
                planInfo.title =
                "$homeTeam ?:? $awayTeam"

            else ->
                planInfo.title =
                "\u2714 $homeTeam ${this.home_team_goals}:${this.away_team_goals} $awayTeam"
        }

        //set time
        val dateTime = DateTime.parse(this.datetime)
        // Calendar.getInstance uses the default time zone, so the date and time strings are local
        // to the device.
        val c = Calendar.getInstance()
        c.setTime(Date(dateTime.timestamp))

        planInfo.date = Utils.getFormattedDateString(c)
        planInfo.time = Utils.getFormattedTimeString(c)
        // Date and time always follow the match data, while the other reminder times, repeat,
        // note, completion and color keep the old plan's values; only time1 falls back to the
        // match time when there is no old plan.
        planInfo.time1 = if (oldPlan == null) planInfo.time else oldPlan.time1
        planInfo.time2 = oldPlan?.time2
        planInfo.time3 = oldPlan?.time3
        planInfo.time4 = oldPlan?.time4
        planInfo.time5 = oldPlan?.time5
        planInfo.repeat = oldPlan?.repeat ?: 0
        planInfo.note = oldPlan?.note
        planInfo.complete = oldPlan?.complete ?: 0
        planInfo.color = if (oldPlan == null) PlanInfo.colorMain else oldPlan.color
        planInfo.type = PlanInfo.TYPE_PLAN
        return planInfo

    }

    /**
     * Reverse lookup: keys are ISO alpha-3 codes, values are team codes. The first key whose value
     * equals the input is returned, so GER gives DEU and ENG gives GBR. BRN gives BHR although BRN
     * is itself a key. A code that is no value, such as ARG, comes back unchanged.
     */
    fun getISO(IOC: String): String {
        val map = HashMap<String, String>()
        map["DZA"] = "ALG"
        map["ASM"] = "ASA"
        map["AGO"] = "ANG"
        map["ATG"] = "ANT"
        map["ABW"] = "ARU"
        map["BHS"] = "BAH"
        map["BHR"] = "BRN"
        map["BGD"] = "BAN"
        map["BRB"] = "BAR"
        map["BLZ"] = "BIZ"
        map["BMU"] = "BER"
        map["BTN"] = "BHU"
        map["BWA"] = "BOT"
        map["VGB"] = "IVB"
        map["BRN"] = "BRU"
        map["BGR"] = "BUL"
        map["BFA"] = "BUR"
        map["KHM"] = "CAM"
        map["CYM"] = "CAY"
        map["TCD"] = "CHA"
        map["CHL"] = "CHI"
        map["COG"] = "CGO"
        map["CRI"] = "CRC"
        map["HRV"] = "CRO"
        map["DNK"] = "DEN"
        map["SLV"] = "ESA"
        map["GNQ"] = "GEQ"
        map["FJI"] = "FIJ"
        map["GMB"] = "GAM"
        map["DEU"] = "GER"
        map["GRC"] = "GRE"
        map["GRD"] = "GRN"
        map["GTM"] = "GUA"
        map["GIN"] = "GUI"
        map["GNB"] = "GBS"
        map["HTI"] = "HAI"
        map["HND"] = "HON"
        map["IDN"] = "INA"
        map["IRN"] = "IRI"
        map["KWT"] = "KUW"
        map["LVA"] = "LAT"
        map["LBN"] = "LIB"
        map["LSO"] = "LES"
        map["LBY"] = "LBA"
        map["MDG"] = "MAD"
        map["MWI"] = "MAW"
        map["MYS"] = "MAS"
        map["MRT"] = "MTN"
        map["MUS"] = "MRI"
        map["MCO"] = "MON"
        map["MNG"] = "MGL"
        map["MMR"] = "MYA"
        map["NPL"] = "NEP"
        map["NLD"] = "NED"
        map["NIC"] = "NCA"
        map["NER"] = "NIG"
        map["NGA"] = "NGR"
        map["OMN"] = "OMA"
        map["PSE"] = "PLE"
        map["PRY"] = "PAR"
        map["PHL"] = "PHI"
        map["PRT"] = "POR"
        map["PRI"] = "PUR"
        map["KNA"] = "SKN"
        map["VCT"] = "VIN"
        map["WSM"] = "SAM"
        map["SAU"] = "KSA"
        map["SYC"] = "SEY"
        map["SGP"] = "SIN"
        map["SVN"] = "SLO"
        map["SLB"] = "SOL"
        map["ZAF"] = "RSA"
        map["LKA"] = "SRI"
        map["SDN"] = "SUD"
        map["CHE"] = "SUI"
        map["TWN"] = "TPE"
        map["TZA"] = "TAN"
        map["TGO"] = "TOG"
        map["TON"] = "TGA"
        map["TTO"] = "TRI"
        map["ARE"] = "UAE"
        map["VIR"] = "ISV"
        map["URY"] = "URU"
        map["VUT"] = "VAN"
        map["VNM"] = "VIE"
        map["ZMB"] = "ZAM"
        map["ZWE"] = "ZIM"

        //others
        map["GBR"] = "ENG"

        val iso2 = LinkedHashMap<String, String>()
        for (ii in map.entries) {
            if (ii.value == IOC) {
                iso2[ii.key] = ii.value

            }
        }
        if (iso2.isNotEmpty()) {
            return iso2.keys.elementAt(0)
        } else {
            return IOC
        }
    }

    /**
     * Resolves the ISO code with CountryCode, takes its two-letter form and lets Locale name the
     * country in the default locale, e.g. DEU gives Germany on an English device.
     */
    fun getCountryName(ISO: String): String {
        val countryCode = CountryCode.getByCode(ISO)
        val countryCodeString = countryCode.alpha2
        val l = Locale("", countryCodeString)
        return l.getDisplayCountry(Locale.getDefault())
    }
}
