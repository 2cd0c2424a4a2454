/*
 * Acts as the configurable front end of an XML parser: it holds one parser implementation in
 * `parser` and routes every setting either into that object or into fields that are copied into a
 * fresh XMLReader at the start of each parse. Changing the validation mode replaces `parser` with
 * a new ValidatingParser or NonValidatingParser built from the current one. Schema validation
 * instead inserts an XSDValidator in front of the current content handler. Every parse runs the
 * same sequence: init, build and configure the reader, push the input, apply pending schema and
 * XML declaration properties, parse, and close the reader. A static block reads system properties
 * once to set defaults shared by all instances.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Locale;

import oracle.xml.shade.comp.CXMLHandlerBase;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDBuilder;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLProperties;
import oracle.xml.shade.xslt.XMLStreamFilter;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

public abstract class XMLParser implements XMLConstants, XMLProperties {
    /**
     * The active implementation. setValidationMode replaces this object, so a reference to it
     * taken before a mode change no longer sees later settings.
     */
    NonValidatingParser parser;
    /**
     * Created lazily by buildSchema and configured only at creation, so later changes to the
     * resolver, duplicate handling or secure mode do not reach an existing builder.
     */
    XSDBuilder xsdBuilder;
    /**
     * A schema source waiting to be applied. setSchemaSource consumes it at the start of the next
     * parse and then clears it.
     */
    Object schemaSource;
    /**
     * Set only by setSecureProcessing and never cleared. It is applied to the schema validator and
     * builder when they are configured later.
     */
    private boolean isSecure;

    public static final String PARSER = "oracle.xml.shade.parser.DOMParser.Parser";

    /**
     * Each *_ID constant equals the index of its name in ATTR_TABLE. This lets setAttribute(int)
     * record values under the same key that setAttribute(String) and getAttribute use.
     */
    public static final String DTD_OBJECT = "oracle.xml.shade.parser.XMLParser.DTDObject";
    public static final int DTD_OBJECT_ID = 0;
    public static final String SCHEMA_OBJECT = "oracle.xml.shade.parser.XMLParser.SchemaObject";
    public static final int SCHEMA_OBJECT_ID = 1;
    public static final String PARSER_DTD = "oracle.xml.shade.parser.XMLParser.ParserDTD";
    public static final String PARSER_CDATA = "oracle.xml.shade.parser.XMLParser.ParserCData";

    public static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    public static final int SCHEMA_SOURCE_ID = 2;
    public static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static final int SCHEMA_LANGUAGE_ID = 3;
    public static final int IGNORE_DUPLICATE_ID = 4;
    public static final String BASE_URL = "oracle.xml.shade.parser.XMLParser.BaseURL";
    public static final int BASE_URL_ID = 5;
    public static final String USE_DTD_ONLY_FOR_VALIDATION = "oracle.xml.shade.parser.XMLParser.UseDTDForValidation";
    public static final int USE_DTD_ONLY_FOR_VALIDATION_ID = 6;
    public static final String STANDALONE = "oracle.xml.shade.parser.XMLParser.Standalone";
    public static final int STANDALONE_ID = 7;
    public static final String EXPAND_ENTITYREF = "oracle.xml.shade.parser.XMLParser.ExpandEntityRef";
    public static final int EXPAND_ENTITYREF_ID = 8;

    /*security attributes**/
    public static final String RESOLVE_ENTITY_DEFAULT = "oracle.xdkjava.security.resolveEntityDefault"; //security
    public static final int RESOLVE_ENTITY_DEFAULT_ID = 9;
    public static final String ENTITY_EXPANSION_DEPTH = "oracle.xdkjava.security.entityExpansionDepth"; //security
    public static final int ENTITY_EXPANSION_DEPTH_ID = 10;

    public static final String XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC =
        "oracle.xml.shade.parser.XMLParser.ContentModelDeterministic";
    public static final int XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC_ID = 11;
    public static final String XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING =
        "oracle.xml.shade.parser.XMLParser.AllowIllegalUTF8Encoding";
    public static final int XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING_ID = 12;

    /**
     * Holds the same literal as XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC. Both constants therefore
     * refer to the same interned string and match the same setAttribute branch.
     */
    public static final String CONTENT_MODEL_DETERMINISTIC =
        "oracle.xml.shade.parser.XMLParser.ContentModelDeterministic";
    public static final String XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT =
        "oracle.xdkjava.security.entityExpansionCountLimit";
    public static final int XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_ID = 13;
    /**
     * Equal to the default limit, so setSecureProcessing leaves the count at 64000 unless a caller
     * had set another value, which it resets.
     */
    public static final int XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_SECURE = 64000;
    /** Default entity expansion count limit - {@value} */
    public static final int XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_DEFAULT = 64000; // max number of expansions
    /** Secure entity expansion depth - {@value} */
    public static final int DEFAULT_ENTITY_EXPANSION_DEPTH_SECURE = 11;
    /** Default entity expansion depth - {@value} */
    public static final int DEFAULT_ENTITY_EXPANSION_DEPTH = 16;

    /**
     * Package-private, so only subclasses in this package can create instances. The starting depth
     * comes from the static entExpDepth, which a system property can override.
     */
    XMLParser() {
        // Create the implementation
        parser = new NonValidatingParser();
        parser.entityExpansionDepth = entExpDepth;
    }

    public void reset() {
        parser.reset();
    }

    void init() throws SAXException, IOException {
        parser.init();
    }

    /**
     * The XMLReader is built for each parse call from the current DTD, error sink, resolver and
     * validating_mode. A setting changed after this point therefore takes effect only on the next
     * parse.
     */
    public void parse(InputSource in)
            throws XMLParseException, SAXException, IOException {
        try {
            init();
            parser.reader = new XMLReader(parser.dtd, parser.err, parser.entResolver, validating_mode);
            parser.reader.setReplaceIllegalChars(replaceIllegalChars);
            parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
            parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
            // The input must be pushed before setProperties runs, because setProperties reads the
            // reader's XML declaration fields.
            parser.reader.pushXMLReader(in);
            setProperties();
            parser.parseDocument();
        } finally {
            // The reader is closed but stays referenced from parser.reader. getXMLProperty and
            // setEntityResolver still use it after the parse.
            parser.reader.close();
        }
    }

    /**
     * Wraps the system id in an InputSource and then follows the same sequence as
     * parse(InputSource).
     */
    public void parse (String systemId)
        throws XMLParseException, SAXException, IOException
    {
        try {
            InputSource in = new InputSource(systemId);
            init();
            parser.reader = new XMLReader(parser.dtd, parser.err,parser.entResolver, validating_mode);
            parser.reader.setReplaceIllegalChars(replaceIllegalChars);
            parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
            parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
            parser.reader.pushXMLReader(in);
            setProperties();
            parser.parseDocument();
        } finally {
            parser.reader.close();
        }
    }

    public final void parse (URL context)
            throws XMLParseException, SAXException, IOException {
        try {
            init();
            parser.reader = new XMLReader(parser.dtd, parser.err, parser.entResolver, validating_mode);
            parser.reader.setReplaceIllegalChars(replaceIllegalChars);
            parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
            parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
            // The URL's string form is passed along with the URL and serves as its identifier for
            // the reader.
            parser.reader.pushXMLReader(context, context.toString(), null);
            setProperties();
            parser.parseDocument();
        } finally {
            parser.reader.close();
        }
    }

    public final void parse(InputStream in)
            throws XMLParseException, SAXException, IOException {
        try {
            init();
            parser.reader = new XMLReader(parser.dtd, parser.err, parser.entResolver, validating_mode);
            parser.reader.setReplaceIllegalChars(replaceIllegalChars);
            parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
            parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
            parser.reader.pushXMLReader(in, null, null);
            setProperties();
            parser.parseDocument();
        } finally {
            parser.reader.close();
        }
    }

    public final void parse(Reader in)
            throws XMLParseException, SAXException, IOException {
        try {
            init();
            parser.reader = new XMLReader(parser.dtd, parser.err, parser.entResolver, validating_mode);
            parser.reader.setReplaceIllegalChars(replaceIllegalChars);
            parser.reader.setAllowIllegalUTF8Encoding(allowIllegalUTF8Encoding);
            parser.reader.setEntityExpansionCountLimit(entityExpansionCountLimit);
            parser.reader.pushXMLReader(in, null, null);
            setProperties();
            parser.parseDocument();
        } finally {
            parser.reader.close();
        }
    }

    /**
     * Turns off default entity resolution, sets the expansion depth to 2 and resets the expansion
     * count limit. The isSecure flag is applied to a schema validator only later, in
     * setEntityResolver or setSchemaSource, and to a schema builder only when buildSchema creates
     * it. Setting ENTITY_EXPANSION_DEPTH afterwards can override the depth of 2.
     */
    public void setSecureProcessing() {
        this.isSecure = true;
        parser.entResolution = Boolean.FALSE;
        parser.entityExpansionDepth = 2;
        entityExpansionCountLimit = XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_SECURE;
    }

    public void setEntityResolver(EntityResolver entResolver) {
        parser.entResolver = entResolver;
        // if the parsing already started?
        if (parser.reader != null) {
            parser.reader.entResolver = entResolver;
        }
        // An installed schema validator receives the resolver as well. The secure setting is
        // applied again here because the validator may have been created after setSecureProcessing
        // was called.
        if ((xsdValidatorSet) && (parser.cntHandler instanceof XSDValidator)) {
            XSDValidator validator = ((XSDValidator)parser.cntHandler);
            validator.setXMLProperty("entityResolver", entResolver);
            // in case the secure processing is set before the entityResolver is set
            if (this.isSecure) {
                validator.setSecureProcessing();
            }
        }
    }

    public EntityResolver getEntityResolver() {
        return parser.entResolver;
    }

    public void setErrorHandler(ErrorHandler handler) {
        parser.err.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler() {
        return parser.err.getErrorHandler();
    }

    public void setLocale(Locale l) throws SAXException {
        parser.err.setLocale(l);
    }

    /**
     * fixedDTD marks the DTD as supplied by the caller. Each parse passes parser.dtd into the new
     * XMLReader.
     */
    public void setDoctype(DTD dtd) {
        parser.dtd = dtd;
        parser.fixedDTD = true;
    }

    public void setSchemaValidationMode(boolean strict) {
        if (strict) {
            setValidationMode(SCHEMA_VALIDATION);
        } else {
            // Passing false chooses NONVALIDATING, which also removes any installed XSD validator.
            setValidationMode(NONVALIDATING);
        }
    }

    /**
     * Acts only when the flag changes. After schema validation has been enabled, validating is
     * already true, so setValidationMode(true) does nothing and leaves the XSD validator in place.
     */
    public void setValidationMode(boolean mode) {
        if (mode != validating) {
            if (mode) {
                parser = new ValidatingParser(parser);
                validating_mode = DTD_VALIDATION;
            } else {
                parser = new NonValidatingParser(parser);
                validating_mode = NONVALIDATING;
            }
            this.validating = mode;
        }
    }

    public void setValidationMode(int mode) {
        // NONVALIDATING removes an installed XSD validator and always rebuilds a non-validating
        // parser. The three SCHEMA modes select schema validation. Any other value selects DTD
        // validation.
        if (mode == NONVALIDATING) {
            validating = false;
            if (xsdValidatorSet) {
                removeXSDValidator();
            }
            // The validator is removed from the current parser first. The rebuilt parser is then
            // constructed from one whose content handler is already the unwrapped one.
            parser = new NonValidatingParser(parser);
        } else if (mode == SCHEMA_VALIDATION) {
            initializeSchemaValidation("ORACLE_XSD_AutoValidation");
        } else if (mode == SCHEMA_LAX_VALIDATION) {
            initializeSchemaValidation("ORACLE_XSD_LaxValidation");
        } else if (mode == SCHEMA_STRICT_VALIDATION) {
            initializeSchemaValidation("ORACLE_XSD_StrictValidation");
        } else {
            // Covers DTD_VALIDATION, AUTO_VALIDATION and any unknown value. An XSD validator that
            // is already installed stays installed.
            parser = new ValidatingParser(parser);
            validating = true;
        }

        // AUTO_VALIDATION installs a ValidatingParser and is stored as PARTIAL_VALIDATION, which
        // getValidationModeValue() then returns. Every other mode is stored as given.
        if (mode == AUTO_VALIDATION) {
            validating_mode = PARTIAL_VALIDATION;
        } else {
            validating_mode = mode;
        }
    }

    /**
     * Returns null when no XSDValidator is the current content handler. Otherwise it returns
     * whatever the validator's setXMLProperty returns.
     */
    public Object setSchemaValidatorProperty(final String property, final Object value) {
        final XSDValidator validator = getSchemaValidator();
        if (validator == null) {
            return null;
        }
        return validator.setXMLProperty(property, value);
    }

    /**
     * Schema validation runs on a NonValidatingParser, with the XSDValidator placed in front as
     * the content handler. addXSDValidator reuses a validator that is already installed instead of
     * creating a second one.
     */
    private void initializeSchemaValidation(String mode) {
        parser = new NonValidatingParser(parser);
        XSDValidator validator = addXSDValidator();

        // Only a true setting is forwarded. A false setting leaves the validator's own value
        // unchanged.
        if (ignoreSchemaDuplicate) {
            validator.setXMLProperty("oracle.xml.schema_Ignore_Duplicate_Components", ignoreSchemaDuplicate);
        }
        // set error handler and locator whether the XSD validator already existed or was just created
        try {
            validator.setError(parser.err);
            validator.setDocumentLocator(parser.reader);

            if (parser.entResolver != null) {
                validator.setXMLProperty("entityResolver", parser.entResolver);
            }

            // A null result means the validator did not accept the mode name. This is reported
            // through the error sink with a fixed error code.
            if (validator.setXMLProperty("validationMode", mode) == null) {
                parser.err.error0(1900, 0);
            }
        } catch (Exception ex) {
            parser.err.setException(ex);
            parser.err.error0(1900, 0);
        }
        // validating becomes true even though the parser is non-validating, so getValidationMode
        // reports true in all three schema modes.
        validating = true;
    }

    public void setIgnoringComments(boolean ignore) {
        parser.setIgnoringComments(ignore);
    }

    public void setBaseURL (URL baseURL) {
        parser.baseURL = baseURL;
    }

    public URL getBaseURL() {
        return parser.baseURL;
    }

    /**
     * preserveWS has three states: 0 keeps whitespace, 1 discards ignorable whitespace, and -1,
     * set by resetPreserveWhitespace, leaves the choice to the implementation.
     */
    public void setPreserveWhitespace (boolean preserve) {
        if (preserve)
            parser.preserveWS = 0; // Preserve Whitespaces
        else
            parser.preserveWS = 1; // Discard ignorable ws
    }

    public void resetPreserveWhitespace() { // Set it to default state
        parser.preserveWS = -1;
    }

    public boolean getValidationMode() {
        return this.validating;
    }

    /**
     * Returns the stored mode as given, except that AUTO_VALIDATION is stored and returned as
     * PARTIAL_VALIDATION.
     */
    public int getValidationModeValue() {
        return validating_mode;
    }

    public static String getReleaseVersion () {
        return releaseVersion;
    }

    /**
     * Configure parser to validate the document using the supplied schema.
     */
    public void setXMLSchema(final Object schema) {
        // The schema is cast inside the try block, so a value that is not an XMLSchema is reported
        // through the error sink rather than thrown. Neither validating nor validating_mode
        // changes here.
        XSDValidator validator = addXSDValidator();

        try {
            validator.setError(parser.err);
            validator.setDocumentLocator(parser.reader);
            validator.setXMLProperty("fixedSchema", (XMLSchema)schema);
        } catch (Exception ex) {
            parser.err.setException(ex);
            parser.err.error0(1900, 0);
        }
    }

    /**
     * Returns XMLSchema, that used for validation.
     */
    public XMLSchema getXMLSchema() {

        // Finds the validator only while it is the front content handler. After addFilter places a
        // filter in front, this method returns null.
        XSDValidator validator = null;
        if (parser.cntHandler instanceof XSDValidator) {
            validator = (XSDValidator) parser.cntHandler;
        }

        if (validator != null) {
            return validator.getXMLSchema();
        }

        return null;
    }

    /**
     * If using schema validation, use this to get the schema validator
     */
    public XSDValidator getSchemaValidator() {
        // Like getXMLSchema, this checks only the front content handler, so a filter added after
        // the validator hides it.
        if (parser.cntHandler instanceof XSDValidator) {
            return (XSDValidator) parser.cntHandler;
        }
        return null;
    }

    /**
     * Unlike the ENTITY_EXPANSION_DEPTH attribute, this applies no 1 to 16 range check and does
     * not set entityAttributeSet.
     */
    public void setEntityDepth(int depth) {
        parser.entityExpansionDepth = depth;
    }

    /**
     * Idempotent through xsdValidatorSet. On the first call, the validator is given this object as
     * its property source and wraps the current handler. A DocumentBuilder or CXMLHandlerBase
     * handler is told about the validator. Any exception is reported through the error sink, and
     * then null is returned.
     */
    XSDValidator addXSDValidator() {
        try {
            if (!xsdValidatorSet) {
                // wrap the current content handler inside the validator
                XSDValidator validator = new XSDValidator();
                validator.setXMLProperties(this);
                ContentHandler aCntHandler = parser.cntHandler;
                validator.addContentHandler(aCntHandler);

                if (aCntHandler instanceof DocumentBuilder) {
                    ((DocumentBuilder)aCntHandler).setXSDValidator(validator);
                }

                if (aCntHandler instanceof CXMLHandlerBase) {
                    ((CXMLHandlerBase)aCntHandler).setXSDValidator(validator);
                }

                parser.cntHandler = validator;
                xsdValidatorSet = true;
                return validator;
            } else {
                // Relies on the invariant that while xsdValidatorSet is true, the front content
                // handler is the validator.
                return (XSDValidator)parser.cntHandler;
            }
        } catch (Exception ex) {
            parser.err.setException(ex);
            parser.err.error0(1900, 0);
        }
        return null;
    }

    /**
     * Restores the first handler the validator wraps. If the validator wraps none, the validator
     * stays as the content handler, but the flag is still cleared.
     */
    void removeXSDValidator() {
        if (parser.cntHandler instanceof XSDValidator) {
            ContentHandler[] arr = ((XSDValidator)parser.cntHandler).getContentHandlers();

            if ((arr != null) && (arr.length > 0)) {
                parser.cntHandler = arr[0];
            }

            if (parser.cntHandler instanceof DocumentBuilder) {
                ((DocumentBuilder)parser.cntHandler).setXSDValidator(null);
            }
        }

        xsdValidatorSet = false;
    }


    /**
     * Filters stack in front of the current handler. The filter added last receives events first
     * and passes them on to the handler that was in front before it.
     */
    public void addFilter(final XMLStreamFilter filter) {
        //Add the current content handler as filter's target handler

        filter.addContentHandler(parser.cntHandler);

        //Add the filter content handler
        parser.cntHandler = filter;
    }

    /**
     * While a validator is installed, the swap happens inside the front handler's list: orig is
     * removed and aHandler added. This keeps the validator in front. Otherwise the handler is
     * simply replaced.
     */
    void setContentHandler(ContentHandler aHandler, ContentHandler orig) {
        if (xsdValidatorSet) {
            XMLMultiHandler validator = ((XMLMultiHandler)parser.cntHandler);
            validator.removeContentHandler(orig);
            validator.addContentHandler(aHandler);
        } else {
            parser.cntHandler = aHandler;
        }
    }

    void setLexHandler(LexicalHandler lexHandler) {
        parser.lexHandler = lexHandler;
    }

    public void setAttribute(String name, Object pValue)
            throws IllegalArgumentException {
        // Interning allows the == comparisons below, because the constants and the inline literal
        // are compile-time strings and so are already interned.
        name = name.intern();

        if ((name == DTD_OBJECT) && (pValue instanceof DTD)) {
            setDoctype((DTD) pValue);
        } else if (name == SCHEMA_OBJECT) {
            setXMLSchema(pValue);
        } else if (name == SCHEMA_SOURCE) {
            schemaSource = pValue;
        } else if (name == SCHEMA_LANGUAGE) {
            // Only the XML Schema namespace switches to SCHEMA_VALIDATION, and JAXP mode.
            if (((String) pValue).equals("http://www.w3.org/2001/XMLSchema")) {
                setValidationMode(SCHEMA_VALIDATION);
                getSchemaValidator().setJAXP(true);
            }
        } else if (name == "oracle.xml.schema_Ignore_Duplicate_Components" && pValue instanceof Boolean) {
            ignoreSchemaDuplicate = ((Boolean) pValue).booleanValue();
        } else if (name == BASE_URL && pValue instanceof URL) {
            setBaseURL((URL) pValue);
        } else if (name == USE_DTD_ONLY_FOR_VALIDATION && pValue instanceof Boolean) {
            useDTDForValidation = ((Boolean) pValue).booleanValue();
        } else if (name == STANDALONE && pValue instanceof Boolean) {
            parser.standalone = ((Boolean) pValue).booleanValue();
        } else if (name == EXPAND_ENTITYREF && pValue instanceof Boolean) {
            parser.expanderef = ((Boolean) pValue).booleanValue();
        } else if (name == RESOLVE_ENTITY_DEFAULT && pValue instanceof Boolean) {
            parser.entResolution = ((Boolean) pValue);
        } else if (name == ENTITY_EXPANSION_DEPTH && pValue instanceof Integer) {
            int depth = ((Integer) pValue).intValue();
            // Accepts depths from 1 through 16. For example, 0 or 17 throws, and nothing is
            // recorded.
            if (depth <= 0 || depth > 16) {
                throw new IllegalArgumentException(name + ": " + pValue);
            }
            parser.entityExpansionDepth = depth;
            parser.entityAttributeSet = true;
        } else if (name == XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC && pValue instanceof Boolean) {
            parser.deterministic = ((Boolean) pValue).booleanValue();
        } else if (name == XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING && (pValue instanceof Boolean ||
                (pValue instanceof String &&
                  (((String) pValue).equalsIgnoreCase("true") ||
                   ((String) pValue).equalsIgnoreCase("false"))))) {
            // Accepts a Boolean, or a "true" or "false" string in any case. A string is converted
            // first, so "TRUE" is stored as Boolean.TRUE in both the field and the attribute
            // table.
            if (pValue instanceof String)
                pValue = new Boolean((String) pValue);
            allowIllegalUTF8Encoding = ((Boolean) pValue).booleanValue();
        } else if (name == XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT && pValue instanceof Integer &&
         ((Integer) pValue).intValue() > 0 ) {
                entityExpansionCountLimit = ((Integer) pValue).intValue();
        } else {
            throw new IllegalArgumentException(name + ": " + pValue);
        }

        // Reached only after a branch succeeds, so a rejected name or value leaves the table
        // unchanged.
        if (attributes == null) {
            attributes = new Hashtable(5);
        }
        attributes.put(name, pValue);
    }

    /**
     * Mirrors the name-based setter, looked up by id. Any id outside 0 to 13, including a negative
     * one, reaches the default case and throws.
     */
    public void setAttribute(int attr, Object pValue)
            throws IllegalArgumentException {
        switch (attr) {
        case DTD_OBJECT_ID: // DTD Object
            if (pValue instanceof DTD) {
                setDoctype((DTD) pValue);
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case SCHEMA_OBJECT_ID: // Schema Object
            setXMLSchema(pValue);
            break;
        case SCHEMA_SOURCE_ID: // XML Schema Location
            schemaSource = pValue;
            break;
        case SCHEMA_LANGUAGE_ID: // XML Schema Language
            if (((String) pValue).equals("http://www.w3.org/2001/XMLSchema")) {
                setValidationMode(SCHEMA_VALIDATION);
                getSchemaValidator().setJAXP(true);
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case IGNORE_DUPLICATE_ID:
            if (pValue instanceof Boolean) {
                ignoreSchemaDuplicate = ((Boolean) pValue).booleanValue();
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case BASE_URL_ID: // BaseURL
            if (pValue instanceof URL) {
                setBaseURL((URL) pValue);
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case USE_DTD_ONLY_FOR_VALIDATION_ID:
            if (pValue instanceof Boolean) {
                useDTDForValidation = ((Boolean) pValue).booleanValue();
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case STANDALONE_ID: // Standalone
            if (pValue instanceof Boolean) {
                parser.standalone = ((Boolean) pValue).booleanValue();
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case EXPAND_ENTITYREF_ID: // Expand Entity Ref
            if (pValue instanceof Boolean) {
                parser.expanderef = ((Boolean) pValue).booleanValue();
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case RESOLVE_ENTITY_DEFAULT_ID: // resolve entity default
            if (pValue instanceof Boolean) {
                parser.entResolution = ((Boolean) pValue);
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case ENTITY_EXPANSION_DEPTH_ID: // entity expansion depth
            if (pValue instanceof Integer) {
                int depth = ((Integer) pValue).intValue();
                if (depth <= 0 || depth > 16) {
                    throw new IllegalArgumentException(attr + ": " + pValue);
                }
                parser.entityExpansionDepth = depth;
                parser.entityAttributeSet = true;
            }
            break;
        case XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC_ID: // Check if content model is deterministic
            if (pValue instanceof Boolean) {
                parser.deterministic = ((Boolean) pValue).booleanValue();
            } else {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            break;
        case XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING_ID: // Set Allow illegal UTF8 encoding
            if (!(pValue instanceof Boolean) &&
                   (!(pValue instanceof String && (((String) pValue).equalsIgnoreCase("true") ||
                                                ((String) pValue).equalsIgnoreCase("false"))))) {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            if (pValue instanceof String)
                pValue = new Boolean((String) pValue);
            allowIllegalUTF8Encoding = ((Boolean) pValue).booleanValue();
            break;

        case XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_ID:
            if ( !(pValue instanceof Integer &&  ((Integer) pValue).intValue() >  0)) {
                throw new IllegalArgumentException(attr + ": " + pValue);
            }
            entityExpansionCountLimit = ((Integer) pValue).intValue();
            break;
        default:
            throw new IllegalArgumentException(attr + ": " + pValue);
        }
        if (attributes == null) {
            attributes = new Hashtable(5);
        }
        // The id is known to be in range here, and it is recorded under its name so that
        // getAttribute(String) can find it.
        attributes.put(ATTR_TABLE[attr], pValue);
    }

    /**
     * The parser DTD, the UTF-8 flag and default entity resolution are read live. Seven other
     * names are answered from the attribute table, so they reflect only values passed through
     * setAttribute; for example, setBaseURL or setEntityDepth calls do not show up. Every other
     * name throws, even if it was set.
     */
    public Object getAttribute(String attrName)
            throws IllegalArgumentException {
        attrName = attrName.intern();

        if (attrName == PARSER_DTD) {
            return parser.dtd;
        } else if (attrName == XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING) {
            return allowIllegalUTF8Encoding;
        } else if (attrName == RESOLVE_ENTITY_DEFAULT) {
            // Normalizes the stored Boolean to the shared TRUE or FALSE constant.
            return ((parser.entResolution.booleanValue()) ? Boolean.TRUE : Boolean.FALSE);
        } else if (attrName == DTD_OBJECT || attrName == SCHEMA_OBJECT || attrName == BASE_URL ||
                   attrName == USE_DTD_ONLY_FOR_VALIDATION || attrName == STANDALONE ||
                   attrName == EXPAND_ENTITYREF || attrName == ENTITY_EXPANSION_DEPTH) {
            // no attribute has been set yet
            if (attributes == null) {
                return null;
            }
            return attributes.get(attrName);
        } else {
            throw new IllegalArgumentException(attrName);
        }
    }

    /**
     * Replaces the error sink. setErrorHandler and setLocale then act on whichever sink is
     * current.
     */
    public void setError(XMLError err) {
        parser.err = err;
    }

    /** Set a property
     */
    @Override
    public Object setXMLProperty(String name, Object value) {
        if (name == null)
            return null;
        if (name.equals("oracle.xml.shade.parser.replaceIllegalChars")) {
            if (value == null) {
                replaceIllegalChars = false;
                return value;
            } else {
                if (value instanceof String) {
                    value = new Boolean((String) value);
                }
                if ((value instanceof Boolean)) {
                    replaceIllegalChars = ((Boolean)value).booleanValue();
                    return value;
                }
            }
        }
        return null;
    }

    /** Get a property
     */
    @Override
    public Object getXMLProperty(String key) {
        if (key == null)
            return null;
        // The two XML declaration keys below read parser.reader, so they answer from the most
        // recent parse and need a parse to have created the reader.
        if (key.equals("oracle.xml.shade.parser.DocumentBuilder")) {
            return parser.getDocumentBuilder();
        }
        if (key.equals("oracle.xml.shade.parser.doc.XmlDeclStandalone")) {
            return parser.reader.xmlDeclStandalone;
        }
        if (key.equals("oracle.xml.shade.parser.doc.xmlDeclEncoding")) {
            return parser.reader.xmlDeclEncoding;
        }
        if (key.equals("oracle.xml.shade.parser.replaceIllegalChars")) {
            return replaceIllegalChars;
        }
        return null;
    }

    @Override
    public boolean isXMLPropertySupported(String key) {
        // Only the DocumentBuilder key is reported as supported, although getXMLProperty also
        // answers three other keys.
        if (key.equals("oracle.xml.shade.parser.DocumentBuilder")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isXMLPropertyReadOnly(String key) {
        // Every key is reported as read-only.
        return true;
    }

    /**
     * Runs at the start of each parse through setProperties. It builds the pending source,
     * installs the schema, switches the validator to JAXP mode and applies secure processing. It
     * then clears the source so later parses do not rebuild it. A build failure is reported
     * through the error sink with its message.
     */
    private void setSchemaSource() {
        if (schemaSource == null)
            return;
        try {
            setXMLSchema(buildSchema(schemaSource));
        } catch (XSDException e) {
            parser.err.setException(e);
            parser.err.error(1900, 0, e.getMessage());
        }
        XSDValidator validator = getSchemaValidator();
        validator.setJAXP(true);
        if (isSecure) {
            validator.setSecureProcessing();
        }
        schemaSource = null;
    }

    /**
     * Dispatches on the type of the source. For an Object[], each element is built in order with
     * the same builder, and the schema from the last element is returned; an empty array returns
     * null. Any unsupported type throws IllegalArgumentException.
     */
    private XMLSchema buildSchema (Object obj) throws XSDException, IllegalArgumentException {
        XMLSchema schema = null;
        if (xsdBuilder == null) {
            xsdBuilder = new XSDBuilder();
            xsdBuilder.setXMLProperty("oracle.xml.schema_Ignore_Duplicate_Components", ignoreSchemaDuplicate);
            if (parser.entResolver != null) {
                xsdBuilder.setEntityResolver(parser.entResolver);
            }
            if (isSecure) {
                xsdBuilder.setSecureProcessing();
            }
        }
        if (obj instanceof InputStream) {
            schema = xsdBuilder.build((InputStream) obj, null);
        } else if (obj instanceof String) {
            String systemId = (String) obj;
            // The resolver is tried first. If it returns null or throws, the system id is built
            // directly.
            EntityResolver entResolver = parser.entResolver;
            if (entResolver != null) {
                // Use the entity resolver to resolve the system id
                InputSource in = null;
                try {
                    in = entResolver.resolveEntity(null, systemId);
                } catch (Exception e) {
                    // ignore the exception
                }
                if (in != null) {
                    schema = xsdBuilder.build(in);
                } else {
                    schema = xsdBuilder.build(systemId);
                }
            } else {
                schema = xsdBuilder.build(systemId);
            }
        } else if (obj instanceof InputSource){
            schema = xsdBuilder.build((InputSource)obj);
        } else if (obj instanceof Object[]) {
            Object[] objectAry = (Object[]) obj;
            for (Object anObjectAry : objectAry) {
                schema = buildSchema(anObjectAry);
            }
        } else {
                throw new IllegalArgumentException();
        }
        return schema;
    }

    /**
     * Runs after setSchemaSource, so the handler checked is whichever one that step left in front.
     * Version, standalone and encoding are forwarded only if the reader saw an XML declaration.
     */
    private void setProperties() throws XMLParseException {
        setSchemaSource();
        if (parser.cntHandler instanceof CXMLHandlerBase) {
            CXMLHandlerBase handler = (CXMLHandlerBase) parser.cntHandler;

            if (parser.reader.xmlDecl) {
                handler.setProperty("oracle.xml.version",
                                    parser.reader.xmlDeclVersion);

                handler.setProperty("oracle.xml.shade.comp.standalone",
                                    parser.reader.xmlDeclStandalone);


                handler.setProperty("oracle.xml.shade.comp.encoding",
                                    parser.reader.xmlDeclEncoding);
            }
        } else if (parser.cntHandler instanceof XMLMultiHandler) {
            XMLMultiHandler handler = (XMLMultiHandler) parser.cntHandler;
            if (parser.reader.xmlDecl) {
                handler.setProperty("oracle.xml.version",
                                    parser.reader.xmlDeclVersion);

                handler.setProperty("oracle.xml.shade.comp.standalone",
                                    parser.reader.xmlDeclStandalone);

                handler.setProperty("oracle.xml.shade.comp.encoding",
                                    parser.reader.xmlDeclEncoding);
            }
        }
    }

    public static boolean getIs1010Compatible() {
      return is1010compatible;
    }

    public static boolean getNoShowForInvalidURLError() {
      return noShowForInvalidURLError;
    }

    // ATTRIBUTES, indexed by attribute id
    private static final String[] ATTR_TABLE =
    {
        DTD_OBJECT,
            SCHEMA_OBJECT,
            SCHEMA_SOURCE,
            SCHEMA_LANGUAGE,
            "oracle.xml.schema_Ignore_Duplicate_Components",
            BASE_URL,
            USE_DTD_ONLY_FOR_VALIDATION,
            STANDALONE,
            EXPAND_ENTITYREF,
            RESOLVE_ENTITY_DEFAULT,
            ENTITY_EXPANSION_DEPTH,
            XDK_FEATURE_CONTENT_MODEL_DETERMINISTIC,
            XDK_FEATURE_ALLOW_ILLEGAL_UTF8_ENCODING,
            XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT
        };
    /**
     * Created lazily and keyed by interned attribute name. It keeps the last accepted value for
     * each name.
     */
    protected Hashtable attributes;
    boolean validating;
    boolean useDTDForValidation;
    boolean ignoreSchemaDuplicate;
    /**
     * True while an XSDValidator is the front content handler. It is set by addXSDValidator and
     * cleared by removeXSDValidator.
     */
    boolean xsdValidatorSet;
    /**
     * Passed to each XMLReader that parse creates.
     */
    int validating_mode;
    /**
     * Built from the package's manifest implementation version. If the manifest has none, Java
     * string concatenation appends the text "null".
     */
    private static final String releaseVersion =
            "Oracle XML Developer's Kit " + XMLParser.class.getPackage().getImplementationVersion();

    // For 9.0.2 compatibility
    static boolean is902compatible = false;

    // For 10.1.0 compatibility
    static boolean is1010compatible = false;
    /**
     * Set only when the property is exactly "true".
     */
    static boolean noShowForInvalidURLError = false;

    // resolveEntityDefault system property
    static boolean extValue = false;


    // replaceIllegalChar boolean;
    private final static boolean replaceIllegalCharsProperty;
    /**
     * Each instance starts from the value read from the system property and can change it through
     * setXMLProperty.
     */
    private boolean replaceIllegalChars = replaceIllegalCharsProperty;


    // Allow illegal UTF8 in XML Prolog and elsewhere
    // Used as default for reader
    private static boolean allowIllegalUTF8EncodingProperty;
    /**
     * Default for each instance, copied into every new XMLReader unless the attribute setters
     * change it.
     */
    private boolean allowIllegalUTF8Encoding =  allowIllegalUTF8EncodingProperty;

    // default encoding set by system property
    private static final String defaultEncoding;

    // debug mode set by system property
    private static boolean debugMode;

    // max number of entity expansions allowed
    private int entityExpansionCountLimit = XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_DEFAULT;

    // default entity expansion depth, configurable by system property
    private static int entExpDepth  = DEFAULT_ENTITY_EXPANSION_DEPTH;

    static {

        final String defaultCompatibility = "10.2.0";

        // Only two exact version strings set a compatibility flag. The default value, or any other
        // value, leaves both flags false.
        String compatVersion = getProperty ("oracle.xdkjava.compatibility.version", defaultCompatibility);

        if (compatVersion.equals("9.0.2"))
          is902compatible = true;
        else if (compatVersion.equals("10.1.0")) {
          is1010compatible = true;
        }
        String isInvalidURL =
          getProperty ("oracle.xml.shade.jaxp.NoShowForInvalidURLError", "false");
        if (isInvalidURL.equals("true"))
          noShowForInvalidURLError = true;

        //security
        String isExtVal = getProperty("oracle.xdkjava.security.resolveEntityDefault", "true");
        if (isExtVal.equals("false")) {
            extValue = false;
        } else {
            extValue = true;
        }

        // make entity expansion depth configurable
        String size = getProperty("oracle.xdkjava.security.entityExpansionDepth", null);
        // A value that cannot be parsed is ignored and the depth stays at 16. A parsed value is
        // not range-checked here.
        if (size != null) {
            try {
                entExpDepth = new Integer(size);
            } catch (NumberFormatException nfe) { }
        }


        String replaceProperty = getProperty("oracle.xml.shade.parser.replaceIllegalChars", null);
        // Constructing a Boolean from null yields false, so the flag is true only when the
        // property reads "true" in any case.
        replaceIllegalCharsProperty = new Boolean(replaceProperty);

        // enable the old behavior with a property
        String usePropertyStr = getProperty("oracle.xml.shade.parser.XMLParser.AllowIllegalUTF8Encoding", null);
        Boolean useProperty = new Boolean(usePropertyStr);
        // An explicit property wins. Without one, XMLCompatible decides the default.
        if (usePropertyStr != null) {
            allowIllegalUTF8EncodingProperty = useProperty.booleanValue();
        } else {
            if (XMLCompatible.useBuggyBehavior(8743704)) {
                allowIllegalUTF8EncodingProperty = true;
            } else {
                allowIllegalUTF8EncodingProperty = false;
            }
        }

        // Stays null when the property is unset, and getXDKDefaultEncoding then returns the
        // caller's fallback.
        defaultEncoding = getProperty("oracle.xml.shade.parser.default.character.set", null);

        String debugModeProps = getProperty("oracle.xml.shade.parser.debugmode", "false");
      // Exact and case-sensitive, unlike the Boolean parsing used for the other flags.
      if (debugModeProps.contentEquals("true"))
        debugMode = true;
      else
        debugMode = false;

    }

    /**
     * Reads the property inside a privileged block. If the security manager denies access with an
     * AccessControlException, the given default is returned.
     */
    private static String getProperty(final String key, final String def) {
        try {
            return AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run () {
                    return System.getProperty(key, def);
                }
            });
        } catch (AccessControlException ex) {
            return def;
        }

    }

    public static final String getXDKDefaultEncoding(String def) {
        if (defaultEncoding != null)
          return defaultEncoding;
        return def;
    }

    public static final boolean getDebugMode() {
        return debugMode;
    }

}
