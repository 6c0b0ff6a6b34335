/*
 * Holds the app's shared constants: the names of the database file, its table and its columns,
 * keys for values kept in shared preferences, coin amounts and prices, unlock thresholds and the
 * base address for images. Fields declared in an interface are implicitly public, static and
 * final, so LevelListActivity implements this interface to use them unqualified, while
 * MainActivity refers to them as IConst.X. Nothing here holds state, and every value is fixed at
 * compile time. The string keys have to stay unchanged for values already stored under them to
 * keep being found.
 */
package net.prirenia.carphotoquiz;

public interface IConst {

    String TAG = "CarPhotoQuiz";
    /**
     * Changing this name makes every screen open a different database file, so progress stored
     * in the old file is no longer read.
     */
    String DB_NAME = "carsphoto1.db";
    String[] PREVIOUS_DB_NAMES = {"carsphoto000.db"};

    /**
     * MainActivity opens the private preferences file under this name and passes it to
     * CoinsAndPaymentsManager.isAdsOff to decide whether to drop the ad-removal menu item.
     */
    String APP_SHARED_PREFERENCES_NAME = "carphotoquizsharedpreferences";

    String USER_REFUSAL = "carphotoquizuserrefusalgoogleplaygamessignin";
    String USER_COINS_BALANCE = "carphotoquizusercurrentcoinsbalance";
    int START_COINS_BALANCE = 100;
    int COINS_BALANCE_WHEN_WE_CONSIDER_THAT_USER_IS_RICH = 700;
    String USER_DATE_OF_LAST_GAME_START = "carphotoquizuserdateoflastgamestart";
    int DAILY_COINS_BONUS = 50;

    int NUMBER_OF_GUESSED_QUESTIONS_IN_ONE_LEVEL_TO_UNLOCK_NEXT_LEVEL_PACK = 6;
    int NUMBER_OF_UNLOCKED_LEVELS_AT_START_PACK = 1;
    int NUMBER_OF_ADD_COINS_FOR_WATCHING_ADS_VIDEO_AGAIN = 10;
    int NUMBER_OF_COINS_FOR_RIGHT_ANSWER = 10;
    int NUMBER_OF_COINS_FOR_WATCHING_ADS_VIDEO = 50;
    int NUMBER_OF_COINS_FOR_MONEY_PURCHASE1 = 400;
    int NUMBER_OF_COINS_FOR_MONEY_PURCHASE2 = 1500;
    int NUMBER_OF_COINS_FOR_MONEY_PURCHASE3 = 3000;
    int NUMBER_OF_COINS_FOR_MONEY_PURCHASE4 = 10000;
    int NUMBER_OF_COINS_FOR_RATING_APP_IN_GOOGLE_PLAY = 200;
    int NUMBER_OF_COINS_WHEN_SHOWING_OFFER_WITH_RATE_APP_FOR_FREE_COINS = 50;
    int LEVEL_COMPLETE_COINS_BONUS = 30;
    int MAIN_GAME_COMPLETE_COINS_BONUS = 400;
    int NUMBER_OF_GUESSED_QUESTIONS_IN_MAIN_GAME_MODE_TO_SHOW_INTERSTITIAL_AD = 7;
    boolean IS_ADS_ON = true;
    boolean IS_OFFER_FOR_RATE_APP_IN_GOOGLE_PLAY_ON = true;

    int PRICE_COINS_FOR_HINT_OPEN_FIRST_CLOSED_LETTER = 10;
    int PRICE_COINS_FOR_HINT_REMOVE_ALL_WRONG_BUTTONS = 20;
    int PRICE_COINS_FOR_HINT_OPEN_FIRST_WORD = 40;

    String URL_TO_OTHER_OUR_APPS_INFO = "https://apps-info.example/ourapps/";
    String USER_WAS_OFFER_FOR_RATE_APP_IN_GOOGLE_PLAY_SHOW = "carphotoquizuserwasofferforrateappingoogleplayshow";
    String USER_ALREADY_PRESSED_RATE_BUTTON_WITH_SELECTING_STARS = "carphotoquizuseralreadypressedratebuttonwithselectingstars";

    String LEVEL_NUMBER = "level_number";
    String QUESTION_NUMBER = "question_number";
    String RIGHT_ANSWER = "right_answer";
    String WEB_ADDRESS = "web_address";

    String URL_TO_OUR_SERVER_WITH_IMAGES = "https://images-server.example/images/carphotoquiz/";
    String IMAGE_SIZE_SMALL = "w300";
    String IMAGE_SIZE_MEDIUM = "w780";
    String IMAGE_SIZE_LARGE = "w1280";

    String PREVIOUS_DB_NAME_DO_NOT_COPY_CURRENT_GAME_STATE_COLUMN = "null.db";

    String TABLE_NAME_SUBJECT = "Car";
    String SUBJECT_COLUMN_ID = "c_id";
    String SUBJECT_COLUMN_NAME = "c_name";
    String SUBJECT_COLUMN_WIKI = "c_wiki";
    /**
     * LevelListActivity's per-level count query writes c_is_guessed and c_number_in_quiz as
     * literals rather than using these constants, so renaming a column here also means editing
     * that query.
     */
    String SUBJECT_COLUMN_IS_GUESSED = "c_is_guessed";
    String SUBJECT_COLUMN_NUMBER_IN_QUIZ = "c_number_in_quiz";
    String SUBJECT_COLUMN_CURRENT_GAME_STATE = "c_current_game_state";

    String[] TABLE_NAMES_PACKS = {"SportsCar", "ClassicCar"};

    /**
     * MainActivity's preference listener restarts the quiz when this key changes in the default
     * shared preferences.
     */
    String PREF_QUESTIONS_LANGUAGE = "pref_questionsLanguages";
    String USER_CURRENT_GAME_LANGUAGE = "carphotoquizusercurrentgamelanguage";

    /**
     * Size of one level's block of quiz numbers: LevelListActivity counts level n over
     * c_number_in_quiz from (n-1)*15+1 to n*15, so level 2 spans 16 to 30.
     */
    int MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL = 15;
    int NUMBER_OF_QUESTIONS_IN_ONE_ROW_LISTVIEW = 3;
    int NUMBER_OF_UNLOCKED_LEVELS_AT_START = 2;

    int NUMBER_OF_GUESSED_QUESTIONS_IN_ONE_LEVEL_TO_UNLOCK_NEXT_LEVEL = 10;

    String USER_OPEN_LEVELS_PACKS[] = {
            "carphotoquizuseropenpack1",
            "carphotoquizuseropenpack2",
            "carphotoquizuseropenpack3",
            "carphotoquizuseropenpack4",
            "carphotoquizuseropenpack5",
            "carphotoquizuseropenpack6",
            "carphotoquizuseropenpack7",
            "carphotoquizuseropenpack8",
            "carphotoquizuseropenpack9"
    };

    String USER_WAS_SHOW_HINTS_ABOUT_USER_INTERFACE_DIALOG = "carphotoquizuserwasshowintrotutorial";
    String USER_CLOSED_CAPTION_ABOUT_NEED_INTERNET_CONNECTION_FOR_PLAYING_PACKS = "carphotoquizuserclosedcaptionneedinternetconnectionforpacks";
    String USER_WAS_LOOKED_NEW_AVAILABLE_PACKS = "carphotoquizuserwaslookednewavailablepacks9";
    String USER_SAVED_STATE_SORT_TYPE_FOR_PACKS_LIST = "carphotoquizusersavedstatesorttypeforpackslist";
    String USER_SAVED_STATE_SORT_TYPE_DOWN_UP_FOR_PACKS_LIST = "carphotoquizusersavedstatesorttypedownupforpackslist";


}
