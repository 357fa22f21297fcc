/*
 * Pairs each content type with a definition object. GETApi and POSTApi take request properties
 * from it, and POSTApi also uses it to encode the body.
 */
package com.cashfree.pg.network;

public enum ContentType {
    APPLICATION_JSON(new ContentTypeDefinition.ApplicationJSON()),
    FORM_URL_ENCODED(new ContentTypeDefinition.FormURLEncoded());

    private final ContentTypeDefinition.ContentTypeInterface typeInterface;

    ContentType(ContentTypeDefinition.ContentTypeInterface typeInterface) {
        this.typeInterface = typeInterface;
    }

    public ContentTypeDefinition.ContentTypeInterface getTypeInterface() {
        return typeInterface;
    }

}
