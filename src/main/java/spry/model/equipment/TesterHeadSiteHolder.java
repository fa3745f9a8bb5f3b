package spry.model.equipment;

/**
 * An object tested on one head and site.
 */
public interface TesterHeadSiteHolder {

	short getHead_num();

	void setHead_num(short head);

	short getSite_num();

	void setSite_num(short site);
}
