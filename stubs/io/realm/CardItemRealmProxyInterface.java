// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardItem: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

import com.fenrelia.digicaisse.realm.CardIngredient;
import com.fenrelia.digicaisse.realm.CardOption;
import com.fenrelia.digicaisse.realm.CardPrinter;
import com.fenrelia.digicaisse.realm.CardSection;

public interface CardItemRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public long realmGet$priceSenior();
    public void realmSet$priceSenior(long value);
    public long realmGet$priceMega();
    public void realmSet$priceMega(long value);
    public long realmGet$price();
    public void realmSet$price(long value);
    public long realmGet$priceJunior();
    public void realmSet$priceJunior(long value);
    public long realmGet$priceDelivery();
    public void realmSet$priceDelivery(long value);
    public long realmGet$priceDeliveryJunior();
    public void realmSet$priceDeliveryJunior(long value);
    public long realmGet$priceDeliverySenior();
    public void realmSet$priceDeliverySenior(long value);
    public long realmGet$priceDeliveryMega();
    public void realmSet$priceDeliveryMega(long value);
    public long realmGet$priceOnTheSpot();
    public void realmSet$priceOnTheSpot(long value);
    public long realmGet$priceOnTheSpotJunior();
    public void realmSet$priceOnTheSpotJunior(long value);
    public long realmGet$priceOnTheSpotSenior();
    public void realmSet$priceOnTheSpotSenior(long value);
    public long realmGet$priceOnTheSpotMega();
    public void realmSet$priceOnTheSpotMega(long value);
    public long realmGet$priceTakeaway();
    public void realmSet$priceTakeaway(long value);
    public long realmGet$priceTakeawayJunior();
    public void realmSet$priceTakeawayJunior(long value);
    public long realmGet$priceTakeawaySenior();
    public void realmSet$priceTakeawaySenior(long value);
    public long realmGet$priceTakeawayMega();
    public void realmSet$priceTakeawayMega(long value);
    public RealmList<CardOption> realmGet$options();
    public void realmSet$options(RealmList<CardOption> value);
    public int realmGet$color();
    public void realmSet$color(int value);
    public RealmList<CardIngredient> realmGet$ingredients();
    public void realmSet$ingredients(RealmList<CardIngredient> value);
    public RealmList<CardPrinter> realmGet$printers();
    public void realmSet$printers(RealmList<CardPrinter> value);
    public boolean realmGet$multiPriceBySize();
    public void realmSet$multiPriceBySize(boolean value);
    public boolean realmGet$multiPriceByType();
    public void realmSet$multiPriceByType(boolean value);
    public RealmList<CardSection> realmGet$sections();
    public void realmSet$sections(RealmList<CardSection> value);
    public int realmGet$position();
    public void realmSet$position(int value);
}
