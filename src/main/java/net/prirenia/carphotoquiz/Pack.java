/*
 * Describes one question pack for the pack list: its progress counts, coin price and colour, plus
 * language and purchase status worked out once in the constructor. A pack is available only when
 * the current language is not excluded and the pack is either purchased or all packs are unlocked.
 * A locked pack also keeps its money price text. Purchases go to the shared
 * CoinsAndPaymentsManager, either by product id or by pack number and coin price.
 */
package net.prirenia.carphotoquiz;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

public class Pack {
    private int packNumber;
    private String packName;
    private int numberOfGuessedQuestions;
    private int totalNumberOfQuestions;
    private int priceCoins;
    /**
     * Languages in which the pack is not offered; null or an empty array means every language.
     */
    private String[] unavailableLanguages = null;
    private int backgroundColor;
    private CoinsAndPaymentsManager coinsAndPaymentsManager;
    private String productId;
    private String eventId;
    /**
     * Both status flags are computed once in the constructor, and nothing in this class updates
     * them after a purchase.
     */
    private boolean isAvailableInCurrentLanguage = false;
    private boolean isAvailable = false;
    /**
     * Price text from the manager, filled only for locked packs. It stays null for open packs or
     * when the lookup throws.
     */
    private String textPrice = null;


    public Pack(int packNumber, String packName, int numberOfGuessedQuestions,
                int totalNumberOfQuestions, CoinsAndPaymentsManager coinsAndPaymentsManager, String productId,
                String eventId, int priceCoins, String[] unavailableLanguages, int backgroundColor) {
        this.packNumber = packNumber;
        this.packName = packName;
        this.numberOfGuessedQuestions = numberOfGuessedQuestions;
        this.totalNumberOfQuestions = totalNumberOfQuestions;
        this.coinsAndPaymentsManager = coinsAndPaymentsManager;
        this.productId = productId;
        this.eventId = eventId;
        this.priceCoins = priceCoins;
        this.unavailableLanguages = unavailableLanguages;
        this.backgroundColor = backgroundColor;
        // Order matters: calculateIsAvailable reads isAvailableInCurrentLanguage, so that field
        // must be set first.
        this.isAvailableInCurrentLanguage = calculateIsAvailableInCurrentLanguage();
        this.isAvailable = calculateIsAvailable();
        if (!isAvailable) {
            try {
                textPrice = coinsAndPaymentsManager.getTextPrice(productId);
            }
            catch (Exception e) {
                textPrice = null;
            }
        }
    }

    private boolean calculateIsAvailableInCurrentLanguage() {
        // Example: with unavailableLanguages {"de", "fr"}, current language fr returns false,
        // while en or a null array returns true.
        if (unavailableLanguages != null && unavailableLanguages.length > 0
                && Arrays.asList(unavailableLanguages).contains(Game.getLanguage(this.coinsAndPaymentsManager.getActivity()))) {
            return false;
        }
        else return true;
    }

    private boolean calculateIsAvailable() {
        // packNumber indexes IConst.USER_OPEN_LEVELS_PACKS to pick the value passed with
        // productId. A pack excluded by language stays locked even when purchased or when all
        // packs are unlocked.
        if (isAvailableInCurrentLanguage && (coinsAndPaymentsManager.isPurchased(
                productId, IConst.USER_OPEN_LEVELS_PACKS[packNumber]) || coinsAndPaymentsManager.areAllPacksUnlock())) {
            return true;
        }
        else return false;
    }

    public int getPackNumber() {
        return packNumber;
    }

    public String getPackName() {
        return packName;
    }

    public int getNumberOfGuessedQuestions() {
        return numberOfGuessedQuestions;
    }

    public int getTotalNumberOfQuestions() {
        return totalNumberOfQuestions;
    }

    public int getPriceCoins() {
        return priceCoins;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isAvailableInCurrentLanguage() {
        return isAvailableInCurrentLanguage;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public String getTextPrice() {
        return textPrice;
    }

    /**
     * Starts a money purchase of productId through the manager.
     */
    public void purchaseForMoney() {
        coinsAndPaymentsManager.purchase(productId);
    }

    /**
     * Spends priceCoins through the manager, passing the pack number, eventId and the analytics
     * instance along.
     */
    public void purchaseForCoins(FirebaseAnalytics mFirebaseAnalytics) {
        coinsAndPaymentsManager.purchasePackForCoins(packNumber, priceCoins, eventId, mFirebaseAnalytics);
    }
}
