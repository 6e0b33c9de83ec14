package com.nordanix.baseball18.resources;

public final class R {

    public static final class raw {
        // @formatter:off
        public static final int properties                           = 0x7f080002;
        // @formatter:on
    }

    public static final class mipmap {
        // @formatter:off
        public static final int appicon = 0x7f030000;
        public static final int appicon_bg = 0x7f030001;
        public static final int appicon_fg = 0x7f030002;
        // @formatter:on
    }

    public static final class drawable {
        // @formatter:off
        public static final int notif_icon = 0x7f0200d7;
        // @formatter:on
    }

    public static final class string {
        // @formatter:off
        public static final int BASEBALL_ADVANCED_HOMERSINAGAME = 0x7f0900fa;
        public static final int BASEBALL_ADVANCED_LONGESTWINSTREAK = 0x7f0900fb;
        public static final int BASEBALL_ADVANCED_SILVERTOLEVEL10 = 0x7f0900fc;
        public static final int BASEBALL_ADVANCED_STEALSINAGAME = 0x7f0900fd;
        public static final int BASEBALL_ADVANCED_TOTALCOMPLETEGAMES = 0x7f0900fe;
        public static final int BASEBALL_ADVANCED_TOTALHITBYPITCH = 0x7f0900ff;
        public static final int BASEBALL_ADVANCED_TOTALQUALITYSTARTS = 0x7f090100;
        public static final int BASEBALL_ADVANCED_TOTALSACRIFICES = 0x7f090101;
        public static final int BASEBALL_ADVANCED_TOTALTRIPLES = 0x7f090102;
        public static final int BASEBALL_ADVANCED_WINS = 0x7f090103;
        public static final int BASEBALL_BEGINNER_BRONZETOLEVEL10 = 0x7f090104;
        public static final int BASEBALL_BEGINNER_DOUBLESINAGAME = 0x7f090105;
        public static final int BASEBALL_BEGINNER_GAMESPLAYED = 0x7f090106;
        public static final int BASEBALL_BEGINNER_HITSINAGAME = 0x7f090107;
        public static final int BASEBALL_BEGINNER_HOMERSINAGAME = 0x7f090108;
        public static final int BASEBALL_BEGINNER_RUNSINAGAME = 0x7f090109;
        public static final int BASEBALL_BEGINNER_RUNSSCORED = 0x7f09010a;
        public static final int BASEBALL_BEGINNER_TOTALSHUTOUTS = 0x7f09010b;
        public static final int BASEBALL_BEGINNER_WALKSINAGAME = 0x7f09010c;
        public static final int BASEBALL_BEGINNER_WINS = 0x7f09010d;
        public static final int BASEBALL_EXPERT_GOLDTOLEVEL10 = 0x7f09010e;
        public static final int BASEBALL_EXPERT_HITSBYONEPLAYER = 0x7f09010f;
        public static final int BASEBALL_EXPERT_HOMERSBYONEPLAYER = 0x7f090110;
        public static final int BASEBALL_EXPERT_RBISBYONEPLAYER = 0x7f090111;
        public static final int BASEBALL_EXPERT_STRIKEOUTSBYONEPITCHER = 0x7f090112;
        public static final int BASEBALL_EXPERT_TOTALOUTFIELDASSISTS = 0x7f090113;
        public static final int BASEBALL_EXPERT_TOTALSAVE = 0x7f090114;
        public static final int BASEBALL_EXPERT_TOTALSHUTOUTS = 0x7f090115;
        public static final int BASEBALL_EXPERT_TRIPLESINAGAME = 0x7f090116;
        public static final int BASEBALL_EXPERT_WINS = 0x7f090117;
        public static final int FACEBOOK_APPID = 0x7f090118;
        public static final int gcm_defaultSenderId = 0x7f09012a;
        // @formatter:on
    }
}
