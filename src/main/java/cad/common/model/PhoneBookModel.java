/*
 * Wraps a ContactsModel list in a Serializable holder; serialization also requires those elements
 * to be serializable.
 */
package cad.common.model;

import java.io.Serializable;
import java.util.List;

public class PhoneBookModel implements Serializable {
    public List<ContactsModel> SourceDateList;
}
