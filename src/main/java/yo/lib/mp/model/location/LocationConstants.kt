/*
 * Defines location ids as bare numeric strings and builds lookup tables from them: radar-coverage
 * checks, an id-to-code map, weekend and traffic-side lists, and a default Oxford location record.
 * The two radar sets are built lazily on first access. The map is filled when LocationConstants is
 * first initialized, and the top-level arrays and set are filled when this file's top-level
 * declarations are initialized. Every table keys on the bare numeric form, so an id carrying a
 * "gn:" prefix must pass through LocationId.stripGn before lookup or it will not match. Several
 * constants share one value, so they count as one key wherever they appear.
 */
package yo.lib.mp.model.location

object LocationConstants {
    /**
     * Built on the first call to isForecaEuropeanRadarCountry. The UK id and the England,
     * Scotland, Wales and Northern Ireland ids are all listed, so either level of id matches.
     */
    private val ourEuropeanForecaRadarCountries: HashSet<String> by lazy {
        HashSet(listOf(ID_ALBANIA,
            ID_AUSTRIA,
            ID_BELGIUM,
            ID_BOSNIA,
            ID_CROATIA,
            ID_CZECHIA,
            ID_DENMARK,
            ID_ESTONIA,
            ID_FINLAND,
            ID_FRANCE,
            ID_GERMANY,
            ID_GREECE,
            ID_HUNGARY,
            ID_ICELAND,
            ID_IRELAND,
            ID_ITALY,
            ID_KOSOVO,
            ID_LATVIA,
            ID_LIECHTENSTEIN,
            ID_LUXEMBOURG,
            ID_MALTA,
            ID_MONACO,
            ID_MONTENEGRO,
            ID_NETHERLANDS,
            ID_NORWAY,
            ID_POLAND,
            ID_PORTUGAL,
            ID_ROMANIA,
            ID_SERBIA,
            ID_SLOVAK,
            ID_SLOVENIA,
            ID_SPAIN,
            ID_SWEDEN,
            ID_SWITZERLAND,
            ID_UK,
            ID_WALES,
            ID_SCOTLAND,
            ID_NORTHERN_IRELAND,
            ID_ENGLAND
        ))
    }

    private val ourEasternAsiaForecaRadarCountries: HashSet<String> by lazy {
        HashSet(listOf(ID_JAPAN, ID_SOUTH_KOREA, ID_TAIWAN))
    }

    /**
     * The set holds no null entry, so contains returns false for a null id and the nullable
     * parameter needs no separate check.
     */
    @JvmStatic
    fun isForecaEuropeanRadarCountry(countryId: String?): Boolean {
        return ourEuropeanForecaRadarCountries.contains(countryId)
    }

    fun isForecaEasternAsiaRadarCountry(countryId: String): Boolean {
        return countryId == ID_JAPAN
    }

    /**
     * True for any member of the European set, for Japan, or for Australia. For example,
     * ID_AUSTRALIA "2077456" fails the first two tests and matches the last.
     */
    @JvmStatic
    fun isForecaRadarCountry(countryId: String): Boolean {
        return isForecaEuropeanRadarCountry(countryId) || isForecaEasternAsiaRadarCountry(countryId) || countryId == ID_AUSTRALIA
    }

    /**
     * A public mutable HashMap, filled once when the object initializes. Its get returns null for
     * ids not listed, including any "gn:"-prefixed form. The UK, England, Scotland, Wales and
     * Northern Ireland ids all map to "gb", so several ids share one code and the map cannot be
     * inverted to one id per code.
     */
    val geonameIdToCountryCode = HashMap<String, String>().apply {
        set(ID_AFGHANISTAN, "af")
        set(ID_AUSTRALIA, "au")
        set(ID_UAE, "ae")
        set(ID_ARGENTINA, "ar")
        set(ID_AUSTRIA, "at")
        set(ID_AZERBAIDJAN, "az")
        set(ID_BELARUS, "be")
        set(ID_BULGARIA, "bg")
        set(ID_BRAZIL, "br")
        set(ID_CANADA, "ca")
        set(ID_SWITZERLAND, "ch")
        set(ID_CHILE, "cl")
        set(ID_CHINA, "cn")
        set(ID_CZECHIA, "cs")
        set(ID_CUBA, "cu")
        set(ID_GERMANY, "de")
        set(ID_DENMARK, "dk")
        set(ID_EGYPT, "eg")
        set(ID_GREECE, "el")
        set(ID_SPAIN, "es")
        set(ID_ESTONIA, "et")
        set(ID_FINLAND, "fi")
        set(ID_FRANCE, "fr")
        set(ID_UK, "gb")
        set(ID_ENGLAND, "gb")
        set(ID_SCOTLAND, "gb")
        set(ID_WALES, "gb")
        set(ID_NORTHERN_IRELAND, "gb")
        set(ID_CROATIA, "hr")
        set(ID_HUNGARY, "hu")
        set(ID_IRELAND, "ie")
        set(ID_ISRAEL, "il")
        set(ID_INDIA, "in")
        set(ID_IRAQ, "iq")
        set(ID_IRAN, "ir")
        set(ID_ICELAND, "is")
        set(ID_ITALY, "it")
        set(ID_JAPAN, "ja")
        set(ID_GEORGIA, "ka")
        set(ID_KAZAKHSTAN, "kk")
        set(ID_KYRGYZSTAN, "kg")
        set(ID_SOUTH_KOREA, "ko")
        set(ID_LEBANON, "lb")
        set(ID_LIECHTENSTEIN, "li")
        set(ID_SRI_LANKA, "lk")
        set(ID_LITHUANIA, "lt")
        set(ID_LUXEMBOURG, "lu")
        set(ID_LATVIA, "lv")
        set(ID_MAROCCO, "ma")
        set(ID_MONACO, "mc")
        set(ID_MONTENEGRO, "me")
        set(ID_MACEDONIA, "mk")
        set(ID_MONGOLIA, "mn")
        set(ID_MOLDOVA, "mo")
        set(ID_MEXICO, "mx")
        set(ID_MALASIA, "my")
        set(ID_NETHERLANDS, "nl")
        set(ID_NORWAY, "no")
        set(ID_NEW_ZEALAND, "nz")
        set(ID_PERU, "pe")
        set(ID_PHILIPPINES, "ph")
        set(ID_POLAND, "pl")
        set(ID_PORTUGAL, "pt")
        set(ID_QATAR, "qa")
        set(ID_ROMANIA, "ro")
        set(ID_RUSSIA, "ru")
        set(ID_SLOVAK, "sk")
        set(ID_SLOVENIA, "sl")
        set(ID_SERBIA, "sp")
        set(ID_SWEDEN, "sv")
        set(ID_TAJIKISTAN, "tg")
        set(ID_THAILAND, "th")
        set(ID_TURKMENISTAN, "tk")
        set(ID_TUNISIA, "tn")
        set(ID_TURKEY, "tr")
        set(ID_UZBEKISTAN, "uz")
        set(ID_UKRAINE, "uk")
        set(ID_TRINIDAD_TOBAGO, "tt")
    }

}

/**
 * Same value as ID_OXFORD. It matches the id inside OXFORD_LOCATION_INFO_NODE_STRING once prefixed
 * with "gn:".
 */
const val LOCATION_ID_DEFAULT = "2640729" // Oxford, UK
const val ID_AFGHANISTAN = "1149361"
const val ID_ALAND_ISLANDS = "661882"
const val ID_ALBANIA = "783754"
const val ID_ALGERIA = "2589581"
const val ID_ANDORRA = "3041565"
const val ID_ARMENIA = "174982"
const val ID_AUSTRALIA = "2077456"
const val ID_AUSTRIA = "2782113"
const val ID_AZERBAIDJAN = "587116"
const val ID_BAILWICK = "3042142"
const val ID_BELARUS = "630336"
const val ID_BELGIUM = "2802361"
const val ID_BERLIN = "2950159"
const val ID_BOSNIA = "3277605"
const val ID_BULGARIA = "732800"
const val ID_CANADA = "6251999"
const val ID_CROATIA = "3202326"
const val ID_CUBA = "3562981"
const val ID_CYPRUS = "146669"
const val ID_CZECHIA = "3077311"
const val ID_DENMARK = "2623032"
const val ID_EGYPT = "357994"
const val ID_ENGLAND = "6269131"
const val ID_ESTONIA = "453733"
const val ID_FAROE_ISLANDS = "2622320"
const val ID_FINLAND = "660013"
const val ID_FRANCE = "3017382"
const val ID_GEORGIA = "614540"
const val ID_GERMANY = "2921044"
const val ID_GIBRALTAR = "2411586"
/**
 * Holds the same value as ID_GREECE, so either spelling selects the same map entry.
 */
const val ID_GRECE = "390903"
const val ID_GREECE = "390903"
const val ID_HONG_KONG = "1819730"
const val ID_HUNGARY = "719819"
const val ID_ICELAND = "2629691"
const val ID_INDIA = "1269750"
const val ID_IRAN = "130758"
const val ID_IRELAND = "2963597"
const val ID_ISRAEL = "294640"
const val ID_ITALY = "3175395"
const val ID_JAPAN = "1861060"
const val ID_KAZAKHSTAN = "1522867"
const val ID_KIEV = "703448"
const val ID_KOSOVO = "831053"
const val ID_KYRGYZSTAN = "1527747"
const val ID_LA = "5368361"
const val ID_LATVIA = "458258"
const val ID_LIECHTENSTEIN = "3042058"
const val ID_LITHUANIA = "597427"
const val ID_LUXEMBOURG = "2960313"
const val ID_MACEDONIA = "718075"
const val ID_MALASIA = "1733045"
const val ID_MALTA = "2562770"
const val ID_MOLDOVA = "617790"
const val ID_MONACO = "2993457"
const val ID_MONTENEGRO = "3194884"
const val ID_MOSCOW = "524901"
const val ID_NETHERLANDS = "2750405"
const val ID_NEW_YORK = "5128581"
const val ID_NORTHERN_IRELAND = "2641364"
const val ID_NORWAY = "3144096"
const val ID_OSLO = "3143244"
const val ID_OXFORD = "2640729"
const val ID_PARIS = "2988507"
const val ID_PETERSBURG = "498817"
const val ID_POLAND = "798544"
const val ID_PORTUGAL = "2264397"
const val ID_QATAR = "289688"
const val ID_ROMANIA = "798549"
const val ID_RUSSIA = "2017370"
const val ID_SAN_MARINO = "3168068"
const val ID_SAUDI_ARABIA = "102358"
const val ID_SCOTLAND = "2638360"
const val ID_SERBIA = "6290252"
const val ID_SLOVAK = "3057568"
const val ID_SLOVENIA = "3190538"
const val ID_SOUTH_AFRICA = "953987"
const val ID_SPAIN = "2510769"
/**
 * Holds the same value as ID_PETERSBURG, so the two are interchangeable as keys.
 */
const val ID_SPB = "498817"
const val ID_STATE_CALIFORNIA = "5332921"
const val ID_STATE_NEW_YORK = "5128638"
const val ID_SVALBARD = "607072"
const val ID_SWEDEN = "2661886"
const val ID_SWITZERLAND = "2658434"
const val ID_SYDNEY = "2147714"
const val ID_TAJIKISTAN = "1220409"
const val ID_THAILAND = "1605651"
const val ID_TRINIDAD_TOBAGO = "3573591"
const val ID_TURKEY = "298795"
const val ID_TURKMENISTAN = "1218197"
const val ID_UAE = "290557"
const val ID_UK = "2635167"
const val ID_UKRAINE = "690791"
const val ID_US = "6252001"
const val ID_UZBEKISTAN = "1512440"
const val ID_VATICAN = "3164670"
const val ID_WALES = "2634895"
const val CRIMEA_ID = "703883"
/**
 * These private constants can be named only inside this file, though the map and sets here still
 * use them.
 */
private const val ID_LEBANON = "272103"
private const val ID_MAROCCO = "2542007"
private const val ID_NEW_ZEALAND = "2186224"
private const val ID_IRAQ = "99237"
private const val ID_TUNISIA = "2464470"
private const val ID_MEXICO = "3996063"
private const val ID_CHILE = "3895114"
private const val ID_ARGENTINA = "3865483"
private const val ID_PERU = "3932488"
private const val ID_BRAZIL = "3469034"
private const val ID_VIETNAM = "1562822"
private const val ID_PHILIPPINES = "1694008"
private const val ID_CHINA = "1814991"
private const val ID_MONGOLIA = "2029969"
private const val ID_TAIWAN = "1668284"
private const val ID_SRI_LANKA = "1227603"
private const val ID_SOUTH_KOREA = "1835841"

/**
 * This array keeps its listed order. The set below is a copy taken at initialization, so later
 * writes to this array's elements are not seen by the set.
 */
val FRI_SAT_WEEKEND_COUNTRIES = arrayOf(
        ID_ALGERIA,
        ID_AFGHANISTAN,
        ID_EGYPT,
        ID_ISRAEL,
        ID_QATAR,
        ID_UAE,
        ID_SAUDI_ARABIA,
        ID_MALASIA)

/**
 * Built once from the array, this set gives constant-time contains instead of an array scan.
 * Because it is a var, callers can replace the whole set.
 */
var FRI_SAT_WEEKEND_COUNTRIES_SET: HashSet<String> = HashSet(listOf(*FRI_SAT_WEEKEND_COUNTRIES))

/**
 * A contains check on this array is a linear scan. Only ID_UK is listed for Britain, so
 * ID_ENGLAND, ID_SCOTLAND, ID_WALES and ID_NORTHERN_IRELAND do not match here, unlike in the
 * European radar set.
 */
val LEFT_HAND_TRAFFIC_COUNTRIES = arrayOf(
    ID_UK, ID_INDIA, ID_JAPAN, ID_AUSTRALIA, ID_SOUTH_AFRICA, ID_THAILAND, ID_HONG_KONG, /*Ireland*/ ID_IRELAND
)

/**
 * Raw JSON text for the default location; as a plain string constant it must be parsed by whoever
 * uses it. Its "id" is ID_OXFORD in "gn:" form, and its "path" joins ID_UK, ID_ENGLAND and
 * ID_OXFORD with slashes. The leading spaces and tab inside the literal are JSON whitespace and do
 * not change the parsed result.
 */
const val OXFORD_LOCATION_INFO_NODE_STRING =
    """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""

/**
 * Region ids in the same bare numeric form as the country ids above.
 */
const val LUHANSKA_OBLAST = "702657"
const val DONETSKA_OBLAST = "709716"
const val SEVASTOPOL_REGION_ID = "694422"
const val KHERSON_OBLAST = "706442"
const val ZAPOROZHSKA_OBLAST = "687699"
