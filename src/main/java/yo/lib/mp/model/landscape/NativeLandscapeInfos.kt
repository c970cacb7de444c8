/*
 * Builds the built-in landscape catalogue from a fixed list of text descriptions and registers
 * each resulting info in LandscapeInfoCollection. The descriptions are held in one private array.
 * load walks that array in order, turns each entry into an info object, changes trial settings for
 * two ids, and puts the info into the collection. Nothing else in this object reads the array, so
 * the set and order of built-in landscapes come only from that list and from when load is called.
 */
package yo.lib.mp.model.landscape

import app.core.DebugFlags

/**
 * The array is created once, when the object is first accessed. load can be called more than once,
 * and each call runs createInfo again on the same descriptions.
 */
object NativeLandscapeInfos {
    const val ASSETS_SHARE_PATH = "landscape/share"
    const val IS_VILLAGE_ALPHA = true

    /**
     * There are eleven descriptions, one per built-in landscape. The texts are not strict JSON:
     * most keys are unquoted and most numbers are quoted strings, while the ocean water block uses
     * quoted keys and bare numbers. In these raw strings a backslash escape would stay literal, so
     * each line break in an about text is inserted with the template ${'\n'}.
     */
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
            """{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Sample Studio${'\n'}Art: John Smith${'\n'}Programming: Peter Jones"
}"""
        ),
        NativeLandscapeDescription(
            """{
    name:"Experiment", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"460",
			y:"760"
		},
		undisclosedSize: {
			width:"350",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "480",
			y:"760"
        },
        undisclosedSize: {
            width:"720",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "navGraph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "showMoodIndicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            }
        ]
        ,
        "actions": [
            "#a",
            "#b",
            "#kite",
            "milk",
            "pig_chase",
            "snowman",
            "skating",
            "ski",
            "cup",
            "book",
            "sleigh",
            "tractor",
            "balalayka",
            "guitar",
            "artist",
            "bench",
            "dog",
            "dog_play",
            "cow",
            "horse",
            "cat",
            "tamburin",
            "cart",
            "fish",
            "bucket",
            "workout",
            "yoga",
            "tree",
            "mushroom",
            "house",
            "thinking",
            "sunbathe",
            "swim",
            "duck",
            "spade",
            "scythe",
            "axe"
        ],

about:"(C) Sample Studio${'\n'}Art: John Smith, Mary Brown${'\n'}Programming: Peter Jones"
}"""
        ),
        NativeLandscapeDescription(
            """{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Sample Studio${'\n'}Art: Laura White, John Smith, Mark Green, Mary Brown${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Sample Studio${'\n'}Art: Art: Helen Black, Victor K. Gray${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "360",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Sample Studio${'\n'}Art: Helen Black, Victor K. Gray${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Sample Studio${'\n'}Art: John Smith, Daniel Stone${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Sample Studio${'\n'}Art: Daniel Stone, John Smith${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "566",
        "overlayCopyrightBar": "true",
        about: "(C) Sample Studio${'\n'}Art: Laura White, John Smith${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", height: "960", horizonLevel: "795",
   about: "(C) Sample Studio${'\n'}Art: Laura White, John Smith${'\n'}Programming: Peter Jones",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Sample Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
        width: "1280", height: "1280",
       "overlayCopyrightBar": "true",
   about: "(C) Sample Studio${'\n'}Art: John Smith${'\n'}Programming: Peter Jones"
}"""
        )
    )


    /**
     * For each description, in array order, load builds the info, applies the per-id trial
     * overrides and then registers it. The overrides come before put so that the registered info
     * already carries them.
     */
    fun load() {
        for (d in DESCRIPTIONS) {
            // The entries give different sets of keys. Only Village, Experiment and Ocean add a
            // landscape block beside portrait. Sky has no portrait block and no horizonLevel, and
            // Pagoda omits overlayCopyrightBar. Infos built here therefore cannot be assumed to
            // share the same fields. The id checks below compare against the id values written in
            // these texts.
            val info = d.createInfo()

            // The station entry gets a trialDaysCounter of 7 and a trial that is not rewarded.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            // Ocean gets the same trial values as station. Every other id keeps whatever trial
            // values createInfo produced.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }

            if (info.id == "com.yowindow.village2" && DebugFlags.enabled) {
            }
            // What happens when an id is put again, for example by a second load call, is decided
            // by LandscapeInfoCollection.
            LandscapeInfoCollection.put(info)
        }
    }
}
