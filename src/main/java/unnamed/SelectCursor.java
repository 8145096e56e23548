/*
 * Translates a parsed SQL SELECT into MongoDB query material and turns the documents that come
 * back into JSON strings. The constructor normalizes the clauses once: it resolves aliases in
 * GROUP BY, HAVING and ORDER BY, drops repeated SELECT and ORDER BY entries, and appends hidden
 * SELECT fields named with the ____tmp____ prefix for aggregates that are needed but not selected.
 * The build methods then read that shared, normalized state to emit either an aggregation pipeline
 * or map, reduce and finalize JavaScript, while the static buildMatch family converts a WHERE or
 * HAVING tree into a filter document. Once cursor is assigned, hasNext and next walk it and
 * reshape each document according to isAggregate and the execution mode, hiding the helper fields,
 * and close releases the cursor and drops any map-reduce output.
 */
package unnamed;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MapReduceOutput;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

public final class SelectCursor { 

    /**
     * Parsed WHERE tree, turned into the leading $match stage of the pipeline by buildMatch; null
     * means no filter stage.
     */
    ParseNode whereClause;
    /**
     * Parsed HAVING tree; the constructor swaps in a copy made by ParseNode.copy and rewrites the
     * aggregate references in it to output field names, so buildMatch can match it after the
     * $group and $project stages.
     */
    ParseNode havingClause;
    /**
     * Source of the documents read by hasNext and next, which need it assigned first; close calls
     * close on it only when it is a DBCursor and then clears it.
     */
    Iterator cursor;
    /**
     * After the constructor, a fresh list of OrderByItem entries with no aggregate function, whose
     * names are output field names in aggregate queries and real field names otherwise, with
     * repeats removed.
     */
    List orderBy;
    /**
     * After the constructor, the cursor's own SelectField list with duplicate output names merged
     * and helper fields appended at its end; a field's position in it is the index used for the
     * f0, f1 names in generated code, so the build methods depend on that order.
     */
    List selectFields;
    /**
     * After the constructor, GROUP BY field names with any SELECT alias replaced by the aliased
     * field's real name.
     */
    private List groupBy;
    /**
     * Map-reduce result whose output collection close drops; null when there is none.
     */
    MapReduceOutput output;
    DbConnection connection;
    QueryOptions queryOptions;
    String tableName;
    /**
     * True when the query groups or aggregates, set by computeFlags; next uses it to choose
     * between plain projection and unwrapping grouped results.
     */
    boolean isAggregate;
    /**
     * Set by computeFlags when some field renames its value or applies a function, so next must
     * rebuild each plain document instead of returning it unchanged.
     */
    private boolean needsProjection;
    /**
     * Set by computeFlags when a plain * field is selected; the aggregation pipeline rejects it,
     * resolveField lets unselected plain names pass through, and next keeps the whole document.
     */
    boolean selectsAllFields;
    /**
     * True when some SELECT field, before duplicates are merged, names _id directly.
     */
    boolean hasIdField;
    /**
     * True when any SELECT field, including appended helpers, uses COUNT; it makes the pipeline
     * add the $project stage that turns each counted field into a 0 or 1 flag.
     */
    private boolean hasCount;
    /**
     * True when any SELECT field uses SUM or AVG; with null empty results in aggregation framework
     * mode it triggers the helper MIN fields.
     */
    private boolean hasSumOrAvg;
    /**
     * Added as a $limit stage only when greater than zero.
     */
    int limit;
    /**
     * Added as a $skip stage only when greater than zero, placed before the limit.
     */
    int skip;
    
    /**
     * Normalizes the clauses in a fixed order that later steps depend on: GROUP BY fields
     * optionally appended to ORDER BY, ORDER BY repeats removed, flags computed, SELECT output
     * names merged, GROUP BY aliases resolved, HAVING aggregates rewritten, ORDER BY names
     * resolved, then helper MIN fields and the SUM/AVG and COUNT flags. Throws when two SELECT
     * fields share an output name but differ, when GROUP BY names an alias of an aggregate, or
     * when resolveField rejects an aggregate of an aggregate alias.
     */
    public SelectCursor (DbConnection connection, QueryOptions queryOptions, List selectFields, String tableName, ParseNode whereClause, List groupBy, ParseNode havingClause, List orderBy, int limit, int skip)
        throws Exception
        {
        List<SelectField> selectFieldsCopy;
        SelectField selectField;
        boolean aliasesAreTheSame;
        boolean aliasesHaveConflictingValues;
        String selectFieldAlias;
        
        this.connection = connection;
        // Works on its own QueryOptions obtained through copy rather than on the caller's
        // instance.
        this.queryOptions = queryOptions.copy ();
        this.selectFields = selectFields;
        this.tableName = tableName;
        this.whereClause = whereClause;
        this.groupBy = groupBy;
        this.havingClause = havingClause;
        this.orderBy = orderBy;
        this.limit = limit;
        this.skip = skip;
        
        this.output = null;
        this.cursor = null;
        
        // Add the GROUP BY fields to the ORDER BY when the options ask for it.
        if (this.queryOptions.autoOrderByGroupByFields)
            {
            // Only a non-empty GROUP BY adds sort keys; an empty or null list leaves ORDER BY
            // untouched.
            if ((this.groupBy != null) && (this.groupBy.size () > 0))
                {
                // A fresh list is built in both branches, so appending the GROUP BY items never
                // grows the caller's ORDER BY list.
                if (this.orderBy == null)
                    this.orderBy = new ArrayList<OrderByItem> ();
                else
                    {
                    // Make copies of the OrderByItems.
                    final List<OrderByItem> orderByList = new ArrayList<OrderByItem> ();
                    for (final OrderByItem orderByItem: (List<OrderByItem>) this.orderBy)
                        orderByList.add (orderByItem.copy ());
                    this.orderBy = orderByList;
                    }

                // Each GROUP BY field is appended ascending after the explicit sort keys, so
                // explicit keys keep priority; for ORDER BY b with GROUP BY a, b the list becomes
                // b, a, b before the repeat removal below trims it to b, a.
                for (final String groupByField: (List<String>) this.groupBy)
                    this.orderBy.add (new OrderByItem (null, groupByField, OrderByItem.ASCENDING));
                }
            }

        // Remove repeated ORDER BY items.
        if (this.orderBy != null)
            {
            // Walks from the end toward index 1 and deletes an item when an earlier item matches
            // it, so the first occurrence always survives; removing at i leaves every index below
            // i in place, which keeps the descending walk valid.
            for (int i = this.orderBy.size () - 1; i > 0; i --)
                {
                final OrderByItem orderByItem1 = (OrderByItem) this.orderBy.get (i);

                int k;
                for (k = 0; k < i; k ++)
                    {
                    final OrderByItem orderByItem2 = (OrderByItem) this.orderBy.get (k);
                    // Items match on aggregate function and field name only, with direction
                    // ignored, so ORDER BY a DESC followed by an added ascending a keeps the DESC
                    // item.
                    if (TextUtil.sameString (orderByItem2.aggregateFunction, orderByItem1.aggregateFunction) && orderByItem2.fieldName.equals (orderByItem1.fieldName))
                        break;
                    }

                // k stops below i only when the inner loop broke on a match.
                if (k < i)
                    this.orderBy.remove (i);
                }
            }

        // Runs on the caller's SELECT list and the deduplicated ORDER BY, before any helper field
        // is appended, so the later helper fields never change isAggregate, needsProjection or
        // selectsAllFields.
        this.computeFlags ();

        this.hasIdField = false;
        
        selectFieldsCopy = new ArrayList<SelectField> ();
        for (int i = 0, len = this.selectFields.size (); i < len; i++)
            {
            selectField = (SelectField) this.selectFields.get (i);
            // Checked on every incoming field, including ones dropped below as repeats.
            if (selectField.fieldName.equals ("_id"))
                this.hasIdField = true;
            
            // The output name is the alias when present, otherwise the field name; uniqueness
            // below is judged on this name.
            selectFieldAlias = (selectField.alias == null) ? selectField.fieldName : selectField.alias;
            
            aliasesAreTheSame = false;
            aliasesHaveConflictingValues = false;
            // Compared only with fields already kept, so the first field with a given output name
            // wins.
            for (final SelectField existingSelectField: selectFieldsCopy)
                {
                if (TextUtil.sameString (selectFieldAlias, existingSelectField.alias == null ? existingSelectField.fieldName : existingSelectField.alias))
                    {
                    aliasesAreTheSame = true;
                    
                    // A shared output name is accepted only for an exact repeat: SELECT a, a keeps
                    // one a, while SELECT a, b AS a throws because the field names differ, as does
                    // SELECT SUM(x) AS t, MAX(x) AS t.
                    if ((! TextUtil.sameString (selectField.function, existingSelectField.function)) || (! TextUtil.sameString (selectField.fieldName, existingSelectField.fieldName)))
                        aliasesHaveConflictingValues = true;
                        
                    break;
                    }
                }
            
            // Kept fields are stored as new SelectField objects, so later alias changes and
            // appended helpers only affect this cursor's list.
            if (aliasesAreTheSame)
                {
                if (aliasesHaveConflictingValues)
                    throw new Exception ("SELECT field alias [" + selectFieldAlias + "] has conflicting values.");
                }
            else
                selectFieldsCopy.add (new SelectField (selectField.function, selectField.fieldName, selectField.alias));
            }
        
        // From here on selectFields is the cursor's own list; helper fields appended later do not
        // reach the caller's list.
        this.selectFields = selectFieldsCopy;

        // If there are group by fields which have aliases, then tweak them so they use the real field names,
        // not the aliases.
        if (this.groupBy != null)
            {
            final List<String> copyOfGroupBy = new ArrayList<String> ();
            // For SELECT x AS y ... GROUP BY y the group key becomes x, because grouping reads
            // document fields rather than output names; a name that matches no alias is kept as
            // written.
            for (String groupField: (List<String>) this.groupBy)
                {
                for (SelectField selectField2: (List<SelectField>) this.selectFields)
                    {
                    if ((selectField2.alias != null) && (selectField2.alias.equals (groupField)))
                        {
                        // An alias of an aggregate cannot be a grouping key, since its value only
                        // exists after grouping.
                        if (selectField2.function != null)
                            {
                            throw new Exception ("GROUP BY field [" + groupField + "] is an alias that has an aggregate function.");
                            }
                        
                        groupField = selectField2.fieldName;
                        break;
                        }
                    }
                
                copyOfGroupBy.add (groupField);
                }

            this.groupBy = copyOfGroupBy;
            }

        // Replace aggregate functions found in the having clause with the appropriate fields from the select clause.
        if (this.havingClause != null)
            {
            // Rewrites a copy from ParseNode.copy; rewriteAggregates may append helper SELECT
            // fields for aggregates that the SELECT list lacks.
            this.havingClause = this.havingClause.copy ();
            this.rewriteAggregates (this.havingClause, "HAVING");
            }

        // Convert any aliases in the order by clause to the real field names.
        if (this.orderBy != null)
            {
            final List<OrderByItem> newOrderBy = new ArrayList<> ();
            String orderByFieldName;
            
            for (final OrderByItem orderByItem: (List<OrderByItem>) this.orderBy)
                {
                // Non-aggregate queries sort raw documents, so an alias is mapped back to its
                // field; aggregate queries sort projected output, so resolveField maps the item to
                // an output name, adding a helper field if needed. Example: SELECT dept, COUNT(*)
                // AS n GROUP BY dept ORDER BY COUNT(*) sorts on n.
                if (! this.isAggregate)
                    {
                    orderByFieldName = orderByItem.fieldName;
                    for (final SelectField selectField2: (List<SelectField>) this.selectFields)
                        {
                        if ((selectField2.alias != null) && (selectField2.alias.equals (orderByItem.fieldName)))
                            {
                            orderByFieldName = selectField2.fieldName;
                            break;
                            }
                        }
                    }
                else
                    orderByFieldName = this.resolveField (orderByItem.aggregateFunction, orderByItem.fieldName, "ORDER BY");
        
                // The aggregate function is dropped because the resolved name already refers to
                // the computed output field.
                newOrderBy.add (new OrderByItem (null, orderByFieldName, orderByItem.direction));
                }
            
            this.orderBy = newOrderBy;
            }
        
        this.hasSumOrAvg = false;
        // Scanned after HAVING and ORDER BY resolution, so SUM or AVG helpers appended there also
        // count.
        for (final SelectField selectField2: (List<SelectField>) this.selectFields)
            {
            if (selectField2.function != null)
                {
                if ((selectField2.function.equals ("SUM")) || (selectField2.function.equals ("AVG")))
                    {
                    this.hasSumOrAvg = true;
                    break;
                    }
                }
            }

        // For the aggregation framework with null empty results, make sure every SUM or AVG field also has a MIN
        // of the same field.  It is used later to decide whether the SUM or AVG shows null.
        if (this.isAggregate && (this.queryOptions.executionMode == ExecutionMode.AggregationFramework) &&
            (this.queryOptions.emptyResultMode == EmptyResultMode.Null) && this.hasSumOrAvg)
            {
            // len is fixed before the loop, so MIN helpers appended inside it are not revisited;
            // for SELECT SUM(p) AS s alone this appends MIN(p) named ____tmp____1, which the
            // pipeline's final projection later drops.
            for (int i = 0, len = this.selectFields.size (); i < len; i++)
                {
                final SelectField selectField2 = (SelectField) this.selectFields.get (i);
                if (selectField2.function != null)
                    {
                    if ((selectField2.function.equals ("SUM")) || (selectField2.function.equals ("AVG")))
                        {
                        boolean alreadyHasMin = false;
                        for (final SelectField selectField3: (List<SelectField>) this.selectFields)
                            {
                            // An existing MIN of the same field, whether selected or a helper, is
                            // reused instead of adding another.
                            if ((selectField3.function != null) && (selectField3.function.equals ("MIN")) && (selectField3.fieldName.equals (selectField2.fieldName)))
                                {
                                alreadyHasMin = true;
                                break;
                                }
                            }
                        
                        if (! alreadyHasMin)
                            {
                            // The helper name uses the current list size, which grows by one with
                            // each append, so helper names stay distinct; with SUM(p) and AVG(q)
                            // as the only fields the helpers become ____tmp____2 and ____tmp____3.
                            selectFieldAlias = "____tmp____" + this.selectFields.size ();
                            this.selectFields.add (new SelectField ("MIN", selectField2.fieldName, selectFieldAlias));
                            }
                        }
                    }
                }
            }
        
        this.hasCount = false;
        // Computed last so that a COUNT appearing only in HAVING or ORDER BY, and appended as a
        // helper, still enables the counting $project stage.
        for (final SelectField selectField2: (List<SelectField>) this.selectFields)
            {
            if (selectField2.function != null)
                {
                if (selectField2.function.equals ("COUNT"))
                    {
                    this.hasCount = true;
                    break;
                    }
                }
            }
        }
    
    /**
     * Releases the cursor and drops the map-reduce output; both fields are cleared afterward, so a
     * second call does nothing.
     */
    public final void close ()
    {
        if (this.cursor != null)
            {
            // Only a DBCursor is closed; any other iterator is simply released.
            if (this.cursor instanceof DBCursor)
                ((DBCursor) this.cursor).close ();
                        
            this.cursor = null;
            }
        
        if (this.output != null)
            {
            // drop removes the collection written by map-reduce, so close must not run while its
            // results are still being read.
            this.output.drop ();
            this.output = null;
            }
    }
    
    /* Replaces the aggregate references in the clause with the field names they resolve to. */
    private void rewriteAggregates (final ParseNode parseNode, final String clauseName)
        throws Exception
        {
        Object object;
        ParseNode subNode;
        ParseNode subNode2;
        Token token;
        String aggregateFunction;
        String fieldName;
        String resolvedFieldName;
        
        // Walks the tree depth-first: a child named
        // countStarOrAggregateFunctionAndFieldNameOrFieldName is a value reference and is replaced
        // in place, any other ParseNode child is searched recursively, and non-ParseNode children
        // such as tokens are skipped.
        for (int i = 0, len = parseNode.size (); i < len; i ++)
            {
            object = parseNode.valueAt (i);
            if (object instanceof ParseNode)
                {
                if (parseNode.nameAt (i).equals ("countStarOrAggregateFunctionAndFieldNameOrFieldName"))
                    {
                    subNode = (ParseNode) object;
                    // COUNT(*) is treated as the function COUNT on the field name *, matching how
                    // SelectField records it.
                    if (subNode.get ("countStar") != null)
                        {
                        aggregateFunction = "COUNT";
                        fieldName = "*";
                        }
                    else
                        {
                        subNode2 = (ParseNode) subNode.get ("aggregateFunctionAndFieldName");
                        // Without an aggregateFunctionAndFieldName child the reference is a plain
                        // field, passed on with a null function.
                        if (subNode2 == null)
                            {
                            aggregateFunction = null;
                            fieldName = FieldNameUtil.fieldName ((ParseNode) subNode.get ("fieldName"));
                            }
                        else
                            {
                            aggregateFunction = (((Token) subNode2.get ("Name")).text);
                            fieldName = FieldNameUtil.fieldName ((ParseNode) subNode2.get ("fieldName"));
                            }
                        }
                    
                    // resolveField may append a helper SELECT field, so selectFields can grow
                    // while the tree is being walked.
                    resolvedFieldName = this.resolveField (aggregateFunction, fieldName, clauseName);
                    
                    // Replace the subNode with a plain field name node for the resolved name.
                    if ((aggregateFunction != null) || (! resolvedFieldName.equals (fieldName)))
                        {
                        // A new reference node is built when the reference was an aggregate or its
                        // name changed, so HAVING SUM(x) > 5 with SUM(x) AS s becomes HAVING s >
                        // 5; the positions are -1 because this token has no source text.
                        token = new Token ();
                        token.type = Token.TYPE_NAME;
                        token.text = resolvedFieldName;
                        token.line = token.column = token.endLine = token.endColumn = token.start = token.end = -1;
                        
                        subNode2 = new ParseNode ();
                        subNode2.put ("strType", "unreservedName");
                        subNode2.put ("Name", token);
                        
                        subNode = new ParseNode ();
                        subNode.put ("strType", "fieldName");
                        subNode.put ("unreservedName", subNode2);
                        
                        subNode2 = new ParseNode ();
                        subNode2.put ("strType", "countStarOrAggregateFunctionAndFieldNameOrFieldName");
                        subNode2.put ("fieldName", subNode);
                        
                        // set keeps the child count unchanged, so len captured at the start of the
                        // loop stays correct.
                        parseNode.children.set (i, subNode2);
                        }
                    }
                else
                    this.rewriteAggregates ((ParseNode) object, clauseName);
                }
            }
        }
        
    /**
     * Returns the output field name holding a given function and field, searching SELECT fields in
     * order: a plain name equal to an alias resolves to itself, an exact function and field match
     * resolves to that field's alias or name, and anything else gets a helper field. Throws when
     * an aggregate is applied to an alias of an aggregated field, such as HAVING MAX(t) where t is
     * SUM(x) AS t.
     */
    private String resolveField (final String aggregateFunction, final String fieldName, final String clauseName)
        throws Exception
        {
        String resolvedFieldName;
        
        resolvedFieldName = null;
        for (SelectField selectField: (List<SelectField>) this.selectFields)
            {
            // First handle the case of the field name being the alias of another field.
            if ((selectField.alias != null) && (selectField.alias.equals (fieldName)))
                {
                // A plain reference to an alias already names an output field, so it is returned
                // unchanged.
                if (aggregateFunction == null)
                    {
                    resolvedFieldName = fieldName;
                    break;
                    }
                else
                    {
                    // When the alias belongs to a plain field, the loop goes on and the function
                    // and field test below decides.
                    if (selectField.function != null)
                        throw new Exception (clauseName + " field [" + fieldName + "] has an aggregate function and is also an alias that has an aggregate function.");
                    }
                }
            
            // Example: with SELECT dept, SUM(pay) AS total, resolving SUM and pay returns total,
            // and resolving null and dept returns dept.
            if ((TextUtil.sameString (selectField.function, aggregateFunction)) && (TextUtil.sameString (selectField.fieldName, fieldName)))
                {
                resolvedFieldName = (selectField.alias == null) ? selectField.fieldName : selectField.alias;
                break;
                }
            }
        
        if (resolvedFieldName == null)
            {
            // The expression isn't one of the fields being SELECT'ed, so create a temporary field for it.  It will
            // be filtered out at the end. 
            if (this.selectsAllFields && (aggregateFunction == null))
                resolvedFieldName = fieldName;
            else
                {
                // Named from the current list size, so with three SELECT fields the helper is
                // ____tmp____3; with * selected a plain name is returned as is, because the whole
                // document already carries it.
                resolvedFieldName = "____tmp____" + this.selectFields.size ();
                this.selectFields.add (new SelectField (aggregateFunction, fieldName, resolvedFieldName));
                }
            }
        
        return (resolvedFieldName);
        }
    
    /**
     * Serializes the filter built by buildMatch with no field prefix and no SELECT list, so only a
     * field literally named _id gets ObjectId conversion.
     */
    public static String buildMatchJson (final ParseNode whereClause, final QueryOptions queryOptions)
        throws Exception
        {
        return (SelectCursor.buildMatch (whereClause, queryOptions, null, null).toString ());
        }
    
    /**
     * Builds a filter document from a WHERE or HAVING tree shaped as an OR of AND groups of
     * conditions, returning null for a null tree. fieldNamePrefix is prepended to every field
     * name, and fields lists SELECT fields whose aliases of _id are also treated as the id field.
     * Example: a = 1 AND b = 2 OR c = 3 gives {$or: [{$and: [{a: 1}, {b: 2}]}, {c: 3}]}.
     */
    public static BasicDBObject buildMatch (final ParseNode whereClause, final QueryOptions queryOptions, final String fieldNamePrefix, final List fields)
        throws Exception
        {
        List<ParseNode> andConditionList;
        List orArray;
        
        if (whereClause == null)
            return (null);
        
        andConditionList = whereClause.getList ("andCondition");
        // A single group is returned unwrapped, avoiding a one-element $or.
        if (andConditionList.size () == 1)
            return (SelectCursor.buildAndClause (andConditionList.get (0), queryOptions, fieldNamePrefix, fields));
        else
            {
            orArray = new ArrayList ();
            for (final ParseNode andConditionNode: andConditionList)
                orArray.add (SelectCursor.buildAndClause (andConditionNode, queryOptions, fieldNamePrefix, fields));
            
            return (new BasicDBObject ("$or", orArray));
            }
        }
    
    /**
     * Combines the conditions of one AND group, returning a lone condition unwrapped and several
     * under $and.
     */
    private static BasicDBObject buildAndClause (final ParseNode andCondition, final QueryOptions queryOptions, final String fieldNamePrefix, final List fields)
        throws Exception
        {
        List<ParseNode> conditionList;
        List andArray;
        
        conditionList = andCondition.getList ("condition");
        if (conditionList.size () == 1)
            return (buildCondition (conditionList.get (0), queryOptions, fieldNamePrefix, fields));
        else
            {
            andArray = new ArrayList ();
            
            for (final ParseNode condition: conditionList)
                andArray.add (buildCondition (condition, queryOptions, fieldNamePrefix, fields));
            
            return (new BasicDBObject ("$and", andArray));
            }
        }
        
    /**
     * Converts one condition into a filter document: a parenthesized expression recurses into
     * buildMatch, otherwise the operator child present picks the MongoDB form, checked in the
     * order LIKE, REGEXP, IS NULL, IS NOT NULL, IN, EXISTS, then comparison. Throws for an
     * aggregate reference, for LIKE or REGEXP on the id field, and for a null constant with an
     * ordering operator.
     */
    private static BasicDBObject buildCondition (final ParseNode condition, final QueryOptions queryOptions, final String fieldNamePrefix, final List fields)
        throws Exception
        {
        ParseNode subCondition;
        ParseNode fieldNameNode;
        String fieldName;
        ParseNode likeNode;
        ParseNode notLikeNode;
        ParseNode regularExpressionNode;
        ParseNode notRegularExpressionNode;
        BasicDBObject result;
        ParseNode notInNode;
        
        // A condition holding an expression child is a parenthesized OR/AND tree, handled by the
        // recursion at the end.
        subCondition = (ParseNode) condition.get ("expression");
        if (subCondition == null)
            {
            // Aggregate references carry no fieldName child, which is how an aggregate is detected
            // here.
            fieldNameNode = (ParseNode) ((ParseNode) condition.get ("countStarOrAggregateFunctionAndFieldNameOrFieldName")).get ("fieldName");
            if (fieldNameNode == null)
                throw new Exception ("WHERE expressions cannot use aggregate functions.");

            // Handle the field name.
            fieldName = FieldNameUtil.fieldName (fieldNameNode);

            // With prefix p. the field a becomes p.a; the prefix is applied before the id checks
            // below, so the prefixed name is what they compare.
            if (fieldNamePrefix != null)
                fieldName = fieldNamePrefix + fieldName;
            
            // Create a BSON expression using the appropriate operator.
            result = new BasicDBObject ();
        
            likeNode = (ParseNode) condition.get ("like");
            notLikeNode = (ParseNode) condition.get ("notLike");
            if ((likeNode != null) || (notLikeNode != null))
                {
                // The id field holds ObjectId values, so a regular expression on it is refused.
                if (SelectCursor.isIdField (fieldName, fields))
                    throw new Exception ("LIKE is not supported for the _id field.");

                // NOT LIKE wraps a like node; reading the inner node lets both forms share the
                // pattern code.
                if (notLikeNode != null)
                    likeNode = (ParseNode) notLikeNode.get ("like");
                
                // The LIKE text becomes an anchored Java regex, which the driver encodes as a BSON
                // regular expression; NOT LIKE wraps it in $not.
                final Pattern pattern = Pattern.compile (SelectCursor.likeToRegex (((Token) likeNode.get ("StringConstant")).text));
                if (notLikeNode == null)
                    result.put (fieldName, pattern);
                else
                    result.put (fieldName, new BasicDBObject ("$not", pattern));
                }
            else
                {
                regularExpressionNode = (ParseNode) condition.get ("regularExpression");
                notRegularExpressionNode = (ParseNode) condition.get ("notRegularExpression");

                if ((regularExpressionNode != null) || (notRegularExpressionNode != null))
                    {
                    if (SelectCursor.isIdField (fieldName, fields))
                        throw new Exception ("REGEXP is not supported for the _id field.");
                    
                    if (notRegularExpressionNode != null)
                        regularExpressionNode = (ParseNode) notRegularExpressionNode.get ("regularExpression");
                    
                    // REGEXP text is compiled as written, with no anchors added, so it matches
                    // anywhere in the value; Pattern.compile throws on invalid syntax.
                    final Pattern pattern = Pattern.compile (((Token) regularExpressionNode.get ("StringConstant")).text);
                    if (notRegularExpressionNode == null)
                        result.put (fieldName, pattern);
                    else
                        result.put (fieldName, new BasicDBObject ("$not", pattern));
                    }
                else
                    {
                    // {f: null} matches documents where f is null or missing, following MongoDB's
                    // null matching.
                    if (condition.get ("isNull") != null)
                        result.put (fieldName, null);
                    else
                        {
                        if (condition.get ("isNotNull") != null)
                            result.put (fieldName, new BasicDBObject ("$ne", null));
                        else
                            {
                            // NOT IN wraps an IN node, so both read the constant list from the
                            // inner node and differ only in $in versus $nin.
                            ParseNode inNode = (ParseNode) condition.get ("in");
                            notInNode = (ParseNode) condition.get ("notIn");
                            if ((inNode != null) || (notInNode != null))
                                {
                                if (notInNode != null)
                                    inNode = (ParseNode) notInNode.get ("in");
                                
                                final List<ParseNode> constantList = inNode.getList ("constant");
                                final BasicDBList inList = new BasicDBList ();

                                for (final ParseNode constantNode: constantList)
                                    {
                                    final Token booleanToken;
                                    
                                    // Each constant is tried as boolean, then number, then string;
                                    // a constant with none of these tokens adds null to the list.
                                    booleanToken = (Token) constantNode.get ("BooleanConstant");
                                    if (booleanToken == null)
                                        {
                                        final Token numberToken = (Token) constantNode.get ("NumberConstant");
                                        if (numberToken == null)
                                            {
                                            final Token stringToken = (Token) constantNode.get ("StringConstant");
                                            if (stringToken != null)
                                                {
                                                final Object stringConstant;
                                                
                                                // On the id field a string constant becomes an
                                                // ObjectId, whose constructor throws for text that
                                                // is not a valid ObjectId hex string.
                                                if (SelectCursor.isIdField (fieldName, fields))
                                                    stringConstant = new ObjectId (stringToken.text);
                                                else
                                                    stringConstant = stringToken.text;
                                                
                                                inList.add (stringConstant);
                                                }
                                            else
                                                inList.add (null);
                                            }
                                        else
                                            {
                                            double numberValue;
                                            
                                            numberValue = numberToken.numericValue;
                                            // Whole numbers are sent as long and others as double,
                                            // so 3.0 becomes 3L and 2.5 stays 2.5.
                                            if (((long) numberValue) == numberValue)
                                                inList.add ((long) numberValue);
                                            else
                                                inList.add (numberValue);
                                            }
                                        }
                                    else
                                        inList.add (booleanToken.booleanValue);
                                    }
                            
                                result.put (fieldName, new BasicDBObject (((notInNode == null) ? "$in" : "$nin"), inList));
                                }
                            else
                                {
                                // EXISTS and NOT EXISTS map to $exists true and false.
                                final ParseNode existsNode = (ParseNode) condition.get ("exists");
                                final ParseNode notExistsNode = (ParseNode) condition.get ("notExists");
                                if (existsNode != null)
                                    result.put (fieldName, new BasicDBObject ("$exists", true));
                                else
                                    {
                                    if (notExistsNode != null)
                                        result.put (fieldName, new BasicDBObject ("$exists", false));
                                    else
                                        {
                                        // Handle the comparison operator.
                                        final String comparison = ((Token) ((ParseNode) condition.get ("compare")).get ("Operator")).text;
                                        final String comparisonOperator;
                                        // = and == become plain equality with no operator; any
                                        // operator text not listed here falls through to $gte.
                                        if ((comparison.equals ("=")) || (comparison.equals ("==")))
                                            comparisonOperator = null;
                                        else
                                            {
                                            if ((comparison.equals ("<>")) || (comparison.equals ("!=")))
                                                comparisonOperator = "$ne";
                                            else if (comparison.equals ("<="))
                                                comparisonOperator = "$lte";
                                            else if (comparison.equals ("<"))
                                                comparisonOperator = "$lt";
                                            else if (comparison.equals (">"))
                                                comparisonOperator = "$gt";
                                            else
                                                comparisonOperator = "$gte";
                                            }
                                    
                                        // Handle the constant.
                                        final ParseNode constantNode = (ParseNode) condition.get ("constant");
                                        // The constant is tried as boolean, number and string in
                                        // turn; when none is present it is the null literal.
                                        final Token booleanToken = (Token) constantNode.get ("BooleanConstant");

                                        Token numberToken = null;
                                        Token stringToken = null;
                                        Object stringConstant = null;
                                        double numberValue = 0;
                                        long longValue = 0;

                                        if (booleanToken == null)
                                            {
                                            numberToken = (Token) constantNode.get ("NumberConstant");
                                            if (numberToken == null)
                                                {
                                                stringToken = (Token) constantNode.get ("StringConstant");
                                                if (stringToken == null)
                                                    {
                                                    // Only equality and inequality may compare with
                                                    // null; <, <=, > and >= against null throw.
                                                    if ((comparisonOperator != null) && (comparisonOperator.equals ("$ne") == false))
                                                        throw new Exception ("Invalid comparison to null.");
                                                    
                                                    // In strict mode = null matches only a field that is
                                                    // present with a null value, and <> null matches
                                                    // every other document, missing fields included;
                                                    // outside strict mode MongoDB's own null matching
                                                    // applies, where null also covers missing fields.
                                                    if (queryOptions.strictNullCompare)
                                                        {
                                                        final List orList = new ArrayList ();
                                                    
                                                        if (comparisonOperator == null)
                                                            {
                                                            orList.add (new BasicDBObject (fieldName, new BasicDBObject ("$exists", true)));
                                                            orList.add (new BasicDBObject (fieldName, null));
                                                            
                                                            result.put ("$and", orList);
                                                            }
                                                        else
                                                            {
                                                            orList.add (new BasicDBObject (fieldName, new BasicDBObject ("$exists", false)));
                                                            orList.add (new BasicDBObject (fieldName, new BasicDBObject ("$ne", null)));
                                                            
                                                            result.put ("$or", orList);
                                                            }
                                                        }
                                                    else
                                                        {
                                                        if (comparisonOperator == null)
                                                            result.put (fieldName, null);
                                                        else
                                                            result.put (fieldName, new BasicDBObject ("$ne", null));
                                                        }
                                                    }
                                                else
                                                    {
                                                    // On the id field string constants are converted to
                                                    // ObjectId, as in the IN list.
                                                    if (SelectCursor.isIdField (fieldName, fields))
                                                        stringConstant = new ObjectId (stringToken.text);
                                                    else
                                                        stringConstant = stringToken.text;

                                                    if (comparisonOperator == null)
                                                        result.put (fieldName, stringConstant);
                                                    else
                                                        result.put (fieldName, new BasicDBObject (comparisonOperator, stringConstant));
                                                    }
                                                }
                                            else
                                                {
                                                // The cast truncates toward zero, and equality with
                                                // the original tells whether the number is whole:
                                                // 7.0 gives long 7, while 7.5 stays a double.
                                                numberValue = numberToken.numericValue;
                                                longValue = (long) numberValue;
                                            
                                                if (comparisonOperator == null)
                                                    {
                                                    if (longValue == numberValue)
                                                        result.put (fieldName, longValue);
                                                    else
                                                        result.put (fieldName, numberValue);
                                                    }
                                                else
                                                    {
                                                    if (longValue == numberValue)
                                                        result.put (fieldName, new BasicDBObject (comparisonOperator, longValue));
                                                    else
                                                        result.put (fieldName, new BasicDBObject (comparisonOperator, numberValue));
                                                    }
                                                }
                                            }
                                        else
                                            {
                                            // Booleans use the same operator mapping as numbers
                                            // and strings.
                                            if (comparisonOperator == null)
                                                result.put (fieldName, booleanToken.booleanValue);
                                            else
                                                result.put (fieldName, new BasicDBObject (comparisonOperator, booleanToken.booleanValue));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        else
            result = SelectCursor.buildMatch (subCondition, queryOptions, fieldNamePrefix, fields);

        return (result);
        }
    
    /**
     * Returns true for _id itself, or for a name that in fields is the alias of a plain _id field;
     * aggregated fields never count, and with fields null only the literal name qualifies.
     * Example: SELECT _id AS key makes key an id field in HAVING.
     */
    private static boolean isIdField (final String fieldName, final List fields)
        {
        boolean result;
        
        result = (fieldName.equals ("_id"));
        if ((! result) && (fields != null))
            {
            for (final SelectField field: (List<SelectField>) fields)
                {
                if (field.function == null)
                    {
                    if ((field.alias != null) && (field.alias.equals (fieldName)) && (field.fieldName.equals ("_id")))
                        {
                        result = true;
                        break;
                        }
                    }
                }
            }

        return (result);
        }
    
    /**
     * Converts SQL LIKE text into an anchored regex: _ becomes one any-character, % becomes any
     * run, characters in specialCharacters are escaped with a backslash and the rest are copied.
     * Example: v1.0_% becomes ^v1\.0..*$.
     */
    private static String likeToRegex (final String like)
        {
        String result;
        char ch;
        final String specialCharacters;
        int len;
        
        specialCharacters = "[\\^$.|?*+(){}";
        
        len = like.length ();
        // The ^ and $ anchors make the pattern cover the whole value, as LIKE does.
        result = "^";
        for (int i = 0; i < len; i ++)
            {
            ch = like.charAt (i);
            if (ch == '_')
                result += '.';
            else
                {
                if (ch == '%')
                    result += ".*";
                else
                    {
                    if (specialCharacters.indexOf (ch) == -1)
                        result += ch;
                    else
                        result += "\\" + ch;
                    }
                }
            }

        result += '$';
        
        return (result);
        }
    
    /**
     * Sets isAggregate, needsProjection and selectsAllFields from the current groupBy,
     * selectFields and orderBy; the constructor calls it before any helper field exists.
     */
    private void computeFlags ()
        {
        int groupByCount;
        
        // A query is an aggregate query if it (A) has a GROUP BY or (B) uses an aggregate function in a field
        // or one of the ORDER BY fields.
        
        groupByCount = (this.groupBy == null) ? 0 : this.groupBy.size ();
        if (groupByCount > 0)
            this.isAggregate = true;
        else
            {
            this.isAggregate = false;
            for (final SelectField selectField: (List<SelectField>) this.selectFields)
                if (selectField.function != null)
                    {
                    this.isAggregate = true;
                    break;
                    }
            
            if (! this.isAggregate)
                {
                if (this.orderBy != null)
                    {
                    for (final OrderByItem orderByItem: (List<OrderByItem>) this.orderBy)
                        if (orderByItem.aggregateFunction != null)
                            {
                            this.isAggregate = true;
                            break;
                            }
                    }
                }
            }
        
        // A result needs re-projecting when a field has an aggregate function or an alias differing from its
        // name.  Also note whether the entire document is selected.
        this.needsProjection = false;
        this.selectsAllFields = false;
        for (final SelectField selectField: (List<SelectField>) this.selectFields)
            {
            if (selectField.alias != null)
                {
                // An alias equal to its field name with no function needs no rebuilding: SELECT a
                // AS a leaves needsProjection false, SELECT a AS b sets it.
                if ((selectField.function != null) || (! selectField.alias.equals (selectField.fieldName)))
                    this.needsProjection = true;
                }
            
            if (selectField.function == null)
                {
                if (selectField.fieldName.equals ("*"))
                    this.selectsAllFields = true;
                }
            }
        }
    
    /**
     * Builds the pipeline as a list of stages: an optional $match from WHERE, a $project turning
     * COUNT fields into 0/1 flags when hasCount, a $group keyed on the GROUP BY fields, a $project
     * mapping grouped values to output names, an optional $match from HAVING, an optional $sort, a
     * $project dropping helper fields when any exist, then $skip and $limit. Plain SELECT fields
     * are grouped with $addToSet, which next unwraps. Throws when * is selected.
     */
    public final List buildAggregationPipeline ()
        throws Exception
        {
        int selectFieldCount, groupByCount, orderByCount;
        String value, alias, minAlias;
        SelectField selectField, originalSelectField;
        boolean needsTmp;
        
        originalSelectField = null;
        alias = null;
        minAlias = null;
        
        if (this.selectsAllFields)
            throw new Exception ("MongoDB aggregation framework does not support selecting the entire document.");
        
        selectFieldCount = this.selectFields.size ();
        groupByCount = (this.groupBy == null) ? 0 : this.groupBy.size ();
        orderByCount = (this.orderBy == null) ? 0 : this.orderBy.size ();

        final List result = new ArrayList ();
        final List<SelectField> selectFieldCopies = new ArrayList ();

        // Work on copies of the SELECT fields in which an _id output gets a temporary name.
        for (final SelectField selectField2: (List<SelectField>) this.selectFields)
            {
            // Copies are edited so the cursor's own fields keep their names; an output named _id
            // is renamed ____tmp_____id because _id in the $group stage holds the group key.
            selectField = new SelectField (selectField2.function, selectField2.fieldName, selectField2.alias);
            
            if (selectField.alias == null)
                {
                if (selectField.fieldName.equals ("_id"))
                    selectField.alias = "____tmp_____id";
                }
            else
                {
                if (selectField.alias.equals ("_id"))
                    selectField.alias = "____tmp_____id";
                }
            
            selectFieldCopies.add (selectField);
            }
        
        // When any output name contains a period, the $group stage uses the names f0, f1, ... instead.
        needsTmp = false;
        // $group output names may not contain a dot, so if any output name does, every group
        // output is named by position as f0, f1 and so on, and the next $project maps them back.
        for (final SelectField selectField2: selectFieldCopies)
            {
            value = (selectField2.alias == null) ? selectField2.fieldName : selectField2.alias;
            if (value.indexOf ('.') != -1)
                {
                needsTmp = true;
                break;
                }
            }
        
        if (this.whereClause != null)
            {
            // Create the $match stage.
            final BasicDBObject matchArgs;
            
            // WHERE runs before grouping and so filters raw documents; no SELECT list is passed,
            // so only the literal _id gets ObjectId conversion.
            matchArgs = SelectCursor.buildMatch (this.whereClause, this.queryOptions, null, null);
            
            result.add (new BasicDBObject ("$match", matchArgs));
            }
        
        // For COUNT, a $project stage sets a 0/1 value per document, which the $group stage then sums.
        if (this.hasCount)
            {
            BasicDBObject project, ne, ifNull;
            BasicDBList condList, neList, ifNullList;

            // Project the GROUP BY fields, the COUNT flags and the other SELECT fields.
            project = new BasicDBObject ();
            
            // GROUP BY fields are kept by this projection because $project drops every field it
            // does not name, and the $group stage still reads them.
            for (int i = 0; i < groupByCount; i ++)
                {
                value = (String) this.groupBy.get (i);
                project.put (value, "$" + value);
                }
                
            // Every SELECT field other than a COUNT is passed through under its field name so the
            // $group stage can still read it.
            for (final SelectField selectField2: selectFieldCopies)
                {
                if ((selectField2.function != null) && (selectField2.function.equals ("COUNT")))
                    {
                    // COUNT(*) counts every document, so its flag is always 1 through a $cond
                    // whose test is true.
                    if (selectField2.fieldName.equals ("*"))
                        {
                        condList = new BasicDBList ();
                        condList.add (true);
                        condList.add (1);
                        condList.add (0);
                        
                        project.put (selectField2.alias, new BasicDBObject ("$cond", condList));
                        }
                    else
                        {
                        // COUNT(field) counts only present non-null values: $ifNull turns a
                        // missing field into null, $ne tests it against null, and $cond yields 1
                        // or 0, so a document with the field missing or null adds 0.
                        ifNullList = new BasicDBList ();
                        ifNullList.add ("$" + selectField2.fieldName);
                        ifNullList.add (null);
                        
                        ifNull = new BasicDBObject ("$ifNull", ifNullList);
                        
                        neList = new BasicDBList ();
                        neList.add (ifNull);
                        neList.add (null);
                        
                        ne = new BasicDBObject ("$ne", neList);
        
                        condList = new BasicDBList ();
                        condList.add (ne);
                        condList.add (1);
                        condList.add (0);
                        
                        project.put (selectField2.alias, new BasicDBObject ("$cond", condList));
                        }
                    }
                else
                    project.put (selectField2.fieldName, "$" + selectField2.fieldName);
                }
            
            result.add (new BasicDBObject ("$project", project));
            }
        
        // Create the $group stage.  Its _id holds the GROUP BY fields.
        final BasicDBObject groupArgs;
        
        // Without GROUP BY the _id is null, which folds every matched document into one group.
        if (groupByCount == 0)
            groupArgs = new BasicDBObject ("_id", null);
        else
            {
            final BasicDBObject groupId = new BasicDBObject ();
            for (int i = 0; i < groupByCount; i ++)
                {
                value = (String) this.groupBy.get (i);
                // Key parts are stored under zz0, zz1 and so on rather than under their field
                // names, which may contain dots; the key is dropped again by the next $project.
                groupId.put ("zz" + i, "$" + value);
                }
    
            groupArgs = new BasicDBObject ("_id", groupId);
            }

        for (int i = 0; i < selectFieldCount; i ++)
            {
            final BasicDBObject groupValue;
            
            selectField = selectFieldCopies.get (i);
            // The group output name is the positional f<i> when needsTmp is set, otherwise the
            // output name.
            alias = needsTmp ? ("f" + i) : ((selectField.alias == null) ? selectField.fieldName : selectField.alias);
            
            // COUNT sums the 0/1 flag projected earlier under the field's alias, so flags 1, 0 and
            // 1 give a count of 2.
            if ((selectField.function != null) && (selectField.function.equals ("COUNT")))
                groupValue = new BasicDBObject ("$sum", "$" + selectField.alias);
            else
                {
                // A plain field has no accumulator, so $addToSet collects its distinct values; a
                // function maps by lowercase name, SUM to $sum, AVG to $avg, MIN to $min and MAX
                // to $max.
                if (selectField.function == null)
                    value = "addToSet";
                else
                    value = selectField.function.toLowerCase ();
                
                groupValue = new BasicDBObject ("$" + value, "$" + selectField.fieldName);
                }

            // Example: SELECT dept, SUM(pay) AS total GROUP BY dept yields {_id: {zz0: "$dept"},
            // dept: {$addToSet: "$dept"}, total: {$sum: "$pay"}}.
            groupArgs.put (alias, groupValue);
            }
            
        result.add (new BasicDBObject ("$group", groupArgs));
            
        // Project the grouped values onto their output names.
        final BasicDBObject project;
        
        project = new BasicDBObject ();
        // _id 0 removes the group key from the output documents.
        project.put ("_id", 0);
        
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = selectFieldCopies.get (i);
            alias = (selectField.alias == null) ? selectField.fieldName : selectField.alias;
        
            if (needsTmp) // Projecting from a temporary alias.
                value = "$" + "f" + i;
            else
                value = "$" + alias;
        
            // The copy at position i may still carry the ____tmp_____id name; the original field
            // supplies the real output name, so the value grouped under the temporary name is
            // projected back as _id.
            originalSelectField = (SelectField) this.selectFields.get (i);
            if (selectField.alias != null)
                if (selectField.alias.equals ("____tmp_____id"))
                    alias = (originalSelectField.alias == null) ? originalSelectField.fieldName : originalSelectField.alias;
            
            // With empty results shown as null, a SUM or AVG keeps its value only where the MIN of the same
            // field is not null.
            if ((selectField.function != null) && ((selectField.function.equals ("SUM")) || (selectField.function.equals ("AVG"))) && (this.queryOptions.emptyResultMode == EmptyResultMode.Null))
                {
                // Finds the MIN of the same field, which the constructor appends in Null mode, and
                // names it by position or alias as the $group stage did.
                for (int i2 = 0; i2 < selectFieldCount; i2 ++)
                    {
                    final SelectField minField = selectFieldCopies.get (i2);
                    if (minField.function != null)
                        {
                        if ((minField.function.equals ("MIN")) && (minField.fieldName.equals (selectField.fieldName)))
                            {
                            if (needsTmp)
                                minAlias = "f" + i2;
                            else
                                minAlias = minField.alias;
                            
                            break;
                            }
                        }
                    }
                
                BasicDBList ifNullList;
                
                ifNullList = new BasicDBList ();
                // The result is $cond [$ne [$ifNull [min, null], null], value, null]: when the MIN
                // is null, no value in the group supplied a minimum, as when all were null or
                // missing, so the SUM or AVG shows null instead of $sum's 0.
                ifNullList.add ("$" + minAlias);
                ifNullList.add (null);
                
                final BasicDBObject ifNull = new BasicDBObject ("$ifNull", ifNullList);
                
                BasicDBList neList;
                
                neList = new BasicDBList ();
                neList.add (ifNull);
                neList.add (null);
                
                final BasicDBObject ne = new BasicDBObject ("$ne", neList);

                BasicDBList condList;
                
                condList = new BasicDBList ();
                condList.add (ne);
                condList.add (value);
                condList.add (null);
                
                project.put (alias, new BasicDBObject ("$cond", condList));
                }
            else
                project.put (alias, value);
            
            // Restores the original field at position i, so the HAVING match and the final
            // projection below see the real output names, _id included.
            selectFieldCopies.set (i, originalSelectField);
            }

        result.add (new BasicDBObject ("$project", project));

        if (this.havingClause != null)
            {
            // Create the $match stage.
            final BasicDBObject matchArgs;
            
            // HAVING runs after the output projection and so matches output names; passing the
            // SELECT list lets an alias of _id convert strings to ObjectId.
            matchArgs = SelectCursor.buildMatch (this.havingClause, this.queryOptions, null, selectFieldCopies);
            
            result.add (new BasicDBObject ("$match", matchArgs));
            }
        
        // Create the sort stage.
        BasicDBObject sort;
        final BasicDBObject finalProject;
        
        if (orderByCount > 0)
            {
            sort = new BasicDBObject ();

            // Sort names are the output names resolved by the constructor; ascending maps to 1 and
            // descending to -1.
            for (final OrderByItem orderByItem: (List<OrderByItem>) this.orderBy)
                sort.put (orderByItem.fieldName, (orderByItem.direction == OrderByItem.ASCENDING) ? 1 : -1);
            
            result.add (new BasicDBObject ("$sort", sort));
            }
        
        // Drop the temporary fields with a final $project stage.
        needsTmp = false;
        finalProject = new BasicDBObject ();
        // Every non-helper output name is included with 1, and the stage is added only when some
        // name starts with ____tmp____, since an inclusion projection drops every field it does
        // not list.
        for (final SelectField selectField2: selectFieldCopies)
            {
            alias = ((selectField2.alias == null) ? selectField2.fieldName : selectField2.alias);
            if (TextUtil.startsWith (alias, "____tmp____"))
                needsTmp = true;
            else
                finalProject.put (alias, 1);
            }
        
        if (needsTmp)
            result.add (new BasicDBObject ("$project", finalProject));
        
        // Handle the skip and limit.
        if (skip > 0)
            result.add (new BasicDBObject ("$skip", skip));
        
        // $skip precedes $limit, so skip 10 with limit 5 returns rows 11 through 15 of the sorted
        // output.
        if (limit > 0)
            result.add (new BasicDBObject ("$limit", limit));
        
        return (result);
        }
    
    /**
     * Builds the map function as JavaScript text: each document emits a key holding the GROUP BY
     * values as k0, k1 and so on, and a value holding one entry per SELECT field as f0, f1 and so
     * on in selectFields order, which the reduce and finalize functions rely on. Field names are
     * written into the script as property paths on this.
     */
    public final String buildMapFunction ()
        {
        int selectFieldCount, groupByCount;
        String groupByField, index;
        SelectField selectField;
        boolean needsTempValue;
        final StringBuilder result;
        
        result = new StringBuilder ();
        
        selectFieldCount = this.selectFields.size ();
        groupByCount = (this.groupBy == null) ? 0 : this.groupBy.size ();

        needsTempValue = false;
        // tempValue is declared when some field is not * or there is a GROUP BY, since only those
        // cases emit code that assigns it.
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);
            if (! selectField.fieldName.equals ("*"))
                {
                needsTempValue = true;
                break;
                }
            }
        
        // Create the beginning of the map function.
        result.append ("function()\n{\n    var key, value");
        
        // A tempValue is needed unless every SELECT field is "*" and there is no GROUP BY.
        if ((needsTempValue) || (groupByCount > 0))
            result.append (", tempValue");
        
        result.append (";\n");

        result.append ("\n    key = {};\n");
        result.append ("    value = {};\n");
            
        // Put all of the GROUP BY fields in the key.
        for (int i = 0; i < groupByCount; i ++)
            {
            groupByField = (String) this.groupBy.get (i);

            index = "k" + i;
            
            // A plain name is read directly; an undefined value leaves the key part unset rather
            // than storing undefined.
            if (groupByField.indexOf ('.') == -1)
                {
                result.append ("\n    tempValue = this.");
                result.append (groupByField);
            
                result.append (";\n");
                result.append ("    if (typeof(tempValue) != 'undefined')\n");
                result.append ("        key.");
                result.append (index);
                result.append (" = tempValue;\n");
                }
            else
                {
                // A dotted path throws a TypeError in JavaScript when an intermediate object is
                // missing, so the read is wrapped in try and the key part is simply left unset.
                result.append ("\n    try\n");
                result.append ("    {\n");
                result.append ("        tempValue = this.");
                result.append (groupByField);
            
                result.append (";\n");
                result.append ("        if (typeof(tempValue) != 'undefined')\n");
                result.append ("            key.");
                result.append (index);
                result.append (" = tempValue;\n");
                result.append ("    }\n");
                result.append ("    catch (exception)\n");
                result.append ("    {\n");
                result.append ("    }\n");
                }
            }
            
        // Put all of the SELECT fields in the value.
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);

            index = "f" + i;
            
            result.append ("\n");
            // For * a plain field stores the whole document, and an aggregate such as COUNT(*)
            // stores 1 so each document counts once.
            if (selectField.fieldName.equals ("*"))
                {
                result.append ("    value.");
                result.append (index);
                result.append (" = ");
                
                if (selectField.function == null)
                    result.append ("this");
                else
                    result.append ("1");
                
                result.append (";\n");
                }
            else
                {
                // Plain fields follow the same rule as keys: an undefined or unreadable value
                // leaves value.f<i> unset.
                if (selectField.function == null)
                    {
                    if (selectField.fieldName.indexOf ('.') == -1)
                        {
                        result.append ("    tempValue = this.");
                        result.append (selectField.fieldName);
                        
                        result.append (";\n");
                        result.append ("    if (typeof(tempValue) != 'undefined')\n");
                        result.append ("        value.");
                        result.append (index);
                        result.append (" = tempValue;\n");
                        }
                    else
                        {
                        result.append ("    try\n");
                        result.append ("    {\n");
                        result.append ("        tempValue = this.");
                        result.append (selectField.fieldName);
                        
                        result.append (";\n");
                        result.append ("        if (typeof(tempValue) != 'undefined')\n");
                        result.append ("            value.");
                        result.append (index);
                        result.append (" = tempValue;\n");
                        result.append ("    }\n");
                        result.append ("    catch (exception)\n");
                        result.append ("    {\n");
                        result.append ("    }\n");
                        }
                    }
                else
                    {
                    // For aggregates a failed dotted read sets tempValue to undefined, so the
                    // expression below still produces a partial.
                    if (selectField.fieldName.indexOf ('.') == -1)
                        {
                        result.append ("    tempValue = this.");
                        result.append (selectField.fieldName);
                        
                        result.append (";\n");
                        }
                    else
                        {
                        result.append ("    try\n");
                        result.append ("    {\n");
                        result.append ("        tempValue = this.");
                        result.append (selectField.fieldName);
                        
                        result.append (";\n");
                        result.append ("    }\n");
                        result.append ("    catch (exception)\n");
                        result.append ("    {\n");
                        result.append ("        tempValue = undefined;\n");
                        result.append ("    }\n");
                        }
    
                result.append ("    value.");
                result.append (index);
                result.append (" = ");
    
                // Per-document partials: COUNT gives 0 for missing or null and 1 otherwise, AVG
                // gives {value, count} with count 1 only for numbers, and SUM, MIN and MAX keep
                // numbers and turn anything else into null. Example: a document with pay 40 maps
                // AVG(pay) to {value: 40, count: 1}.
                if (selectField.function.equals ("COUNT"))
                    result.append ("typeof(tempValue) == 'undefined' || tempValue == null ? 0 : 1");
                else
                    {
                    if (selectField.function.equals ("AVG"))
                        result.append ("typeof(tempValue) == 'number' ? {value: tempValue, count: 1} : {value: null, count: 0}");
                    else
                        result.append ("typeof(tempValue) == 'number' ? tempValue : null");
                    }
                
                result.append (";\n");
                    }
                }
            }

        // emit hands key and value to MongoDB map-reduce, which groups the values by key for
        // reduce.
        result.append ("\n    emit(key, value);\n");

        // Create the end of the map function.
        result.append ("}\n");
        
        return (result.toString ());
        }
        
    /**
     * Builds the reduce function, which merges the f<i> values emitted for one key into a single
     * object of the same shape, so it can be applied again to its own results.
     */
    public final String buildReduceFunction ()
        {
        int selectFieldCount;
        String index;
        boolean needsCount, needsValue, needsTempValues;
        SelectField selectField;
        final StringBuilder result;
        
        result = new StringBuilder ();
        
        selectFieldCount = this.selectFields.size ();

        // The loop variables are needed for any aggregate, value for aggregates other than COUNT and count for AVG.
        needsCount = false;
        needsValue = false;
        needsTempValues = false;
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);
            if (selectField.function != null)
                {
                needsTempValues = true;
                if (! selectField.function.equals ("COUNT"))
                    {
                    needsValue = true;
                    if (selectField.function.equals ("AVG"))
                        needsCount = true;
                    }
                }
            }
        
        // Create the beginning of the reduce function.
        result.append ("function(key, values)\n{\n    var newValues");
        if (needsTempValues)
            result.append (", numberOfValues, i, tempValues");
        if (needsValue)
            result.append (", value");
        if (needsCount)
            result.append (", count");
        result.append (";\n");

        result.append ("\n    newValues = {};\n");
            
        // Initialize newValues: non-aggregates take the value of the first item, aggregates start empty.
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);
            
            index = "f" + i;
            
            result.append ("\n");
            
            if (selectField.function == null)
                {
                // A * field copies the whole document from the first value, and other plain fields
                // take the first value's entry when it is defined.
                if (selectField.fieldName.equals ("*"))
                    {
                    result.append ("    newValues.");
                    result.append (index);
                    result.append (" = values[0].");
                    result.append (index);
                    result.append (";\n");
                    }
                else
                    {
                    result.append ("    tempValue = values[0].");
                    result.append (index);
                    result.append (";\n");
                    result.append ("    if (typeof(tempValue) != 'undefined')\n");
                    result.append ("        newValues.");
                    result.append (index);
                    result.append (" = tempValue;\n");
                    }
                }
            else
                {
                // Aggregate start values: COUNT 0, AVG {value: null, count: 0}, and null for SUM,
                // MIN and MAX so a group without numbers stays null.
                result.append ("    newValues.");
                result.append (index);
                result.append (" = ");
                
                if (selectField.function.equals ("COUNT"))
                    result.append ("0");
                else
                    {
                    if (selectField.function.equals ("AVG"))
                        result.append ("{value: null, count: 0}");
                    else
                        result.append ("null");
                    }
                
                result.append (";\n");
                }
            }
            
        // Combine the aggregates over all of the values.
        if (needsTempValues)
            {
            result.append ("\n");
            result.append ("    numberOfValues = values.length;\n");
            result.append ("\n");
            result.append ("    for (i = 0; i < numberOfValues; i ++)\n");
            result.append ("    {\n");
            result.append ("        tempValues = values[i];\n");

            for (int i = 0; i < selectFieldCount; i ++)
                {
                selectField = (SelectField) this.selectFields.get (i);

                index = "f" + i;
                
                if (selectField.function != null)
                    {
                    // COUNT adds the 0/1 partials, so partials 1, 0 and 1 give 2.
                    if (selectField.function.equals ("COUNT"))
                        {
                        result.append ("\n");
                        result.append ("        newValues.");
                        result.append (index);
                        result.append (" += tempValues.");
                        result.append (index);
                        result.append (";\n");
                        }
                    else
                        {
                        // AVG adds numeric totals and counts: partials {10, 1} and {20, 1} give
                        // {30, 2}, which finalize divides; a partial with a null value is skipped
                        // along with its count.
                        if (selectField.function.equals ("AVG"))
                             {
                             result.append ("\n");
                             result.append ("        value = tempValues.");
                             result.append (index);
                             result.append (".value;\n");
                             result.append ("        count = tempValues.");
                             result.append (index);
                             result.append (".count;\n");
                             result.append ("        if (typeof (value) == 'number')\n");
                             result.append ("        {\n");
                             result.append ("            if (newValues.");
                             result.append (index);
                             result.append (".value == null)\n");
                             result.append ("                newValues.");
                             result.append (index);
                             result.append (".value = value;\n");
                             result.append ("            else\n");
                             result.append ("                newValues.");
                             result.append (index);
                             result.append (".value += value;\n");
                             result.append ("            newValues.");
                             result.append (index);
                             result.append (".count += count;\n");
                             result.append ("        }\n");
                             }
                        else
                            {
                            result.append ("\n");
                            result.append ("        value = tempValues.");
                            result.append (index);
                            result.append (";\n");
                            result.append ("        if (typeof (value) == 'number')\n");
                            
                            // SUM starts as null; JavaScript treats null as 0 in addition, so null
                            // + 5 gives 5, and a group without numbers stays null.
                            if (selectField.function.equals ("SUM"))
                                {
                                result.append ("            newValues.");
                                result.append (index);
                                result.append (" += value;\n");
                                }
                            else
                                {
                                // MAX takes the value when nothing is stored yet or the stored
                                // value is smaller.
                                if (selectField.function.equals ("MAX"))
                                    {
                                    result.append ("            if (newValues.");
                                    result.append (index);
                                    result.append (" == null || newValues.");
                                    result.append (index);
                                    result.append (" < value)\n");
                                    result.append ("                newValues.");
                                    result.append (index);
                                    result.append (" = value;\n");
                                    }
                                else
                                    {
                                    // Every other function, MIN included, keeps the smaller value.
                                    result.append ("            if (newValues.");
                                    result.append (index);
                                    result.append (" == null || newValues.");
                                    result.append (index);
                                    result.append (" > value)\n");
                                    result.append ("                newValues.");
                                    result.append (index);
                                    result.append (" = value;\n");
                                    }
                                }
                            }
                        }
                    }
                }
                        
            result.append ("    }\n");
            }

        // Create the end of the reduce function.
        result.append ("\n");
        result.append ("    return (newValues);\n");
        result.append ("}\n");
        
        return (result.toString ());
        }
    
    /**
     * Builds the finalize function, which turns each reduced object into the output document: AVG
     * pairs become averages, SUM nulls become the empty-result default unless that mode is Null,
     * and each f<i> entry is copied under its output name, with a * field's document as the base.
     */
    public final String buildFinalizeFunction ()
        {
        int selectFieldCount;
        String fieldName, index, defaultValue, starFieldName;
        SelectField selectField;
        final StringBuilder result;
        boolean needsPathCreator;
        
        result = new StringBuilder ();
        
        defaultValue = null;
        
        selectFieldCount = this.selectFields.size ();

        // If any of the output fields contains a period, then we will need to use the ensurePathExists
        // global variable.
        needsPathCreator = false;
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);
            fieldName = (selectField.alias == null) ? selectField.fieldName : selectField.alias;

            if (fieldName.indexOf ('.') != -1)
                {
                needsPathCreator = true;
                break;
                }
            }

        // Create the beginning of the finalize function.
        result.append ("function(key, values)\n{\n    var newValues;\n");
        
        // If needed, create a global variable to create paths.
        if (needsPathCreator)
            {
            result.append ("\n");
            // The helper is created only while mongoSQLGlobal is null, so later calls reuse it.
            result.append ("    if (mongoSQLGlobal == null)\n");
            result.append ("    {\n");
            result.append ("        mongoSQLGlobal = {};\n");
            result.append ("\n");
            result.append ("        mongoSQLGlobal.ensurePathExists =\n");
            result.append ("                            function(value, path)\n");
            result.append ("                            {\n");
            result.append ("                                var index, subPath, ok;\n");
            result.append ("\n");
            // ensurePathExists makes every segment but the last an object: for path a.b.c it
            // ensures value.a and value.a.b exist, replacing any non-object there, so the final
            // assignment to a.b.c cannot fail.
            result.append ("                                for (; ; )\n");
            result.append ("                                {\n");
            result.append ("                                    index = path.indexOf('.');\n");
            result.append ("                                    if (index == -1)\n");
            result.append ("                                        break;\n");
            result.append ("\n");
            result.append ("                                    subPath = path.substring(0, index);\n");
            result.append ("                                    path = path.substring (index + 1);\n");
            result.append ("\n");
            result.append ("                                    ok = false;\n");
            result.append ("                                    try\n");
            result.append ("                                    {\n");
            result.append ("                                        if (typeof (value[subPath]) == 'object')\n");
            result.append ("                                            ok = true;\n");
            result.append ("                                    }\n");
            result.append ("                                    catch (exception)\n");
            result.append ("                                    {\n");
            result.append ("                                    }\n");
            result.append ("                                    if (! ok)\n");
            result.append ("                                        value[subPath] = {};\n");
            result.append ("\n");
            result.append ("                                    value = value[subPath];\n");
            result.append ("                                }\n");
            result.append ("                            }\n");
            result.append ("    }\n");
            }
        
        // For AVG, divide the total by the count, using the empty-result default when the count is zero.
        // For SUM, replace a null with the default unless empty results are shown as null.
        starFieldName = null;
        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);

            index = "f" + i;
            
            if (selectField.function == null)
                {
                if (selectField.fieldName.equals ("*"))
                    starFieldName = index;
                }
            else
                {
                if (selectField.function.equals ("AVG"))
                    {
                    // Zero mode turns an empty average into 0 and Null mode into null; otherwise
                    // {value: 30, count: 4} becomes 7.5.
                    if (this.queryOptions.emptyResultMode == EmptyResultMode.Zero)
                        defaultValue = "0";
                    else
                        {
                        if (this.queryOptions.emptyResultMode == EmptyResultMode.Null)
                            defaultValue = "null";
                        }
                                    
                    result.append ("\n");
                    result.append ("    if (values.");
                    result.append (index);
                    result.append (".count == 0)\n");
                    result.append ("        values.");
                    result.append (index);
                    result.append (" = ");
                    result.append (defaultValue);
                    result.append (";\n");
                    result.append ("    else\n");
                    result.append ("        values.");
                    result.append (index);
                    result.append (" = values.");
                    result.append (index);
                    result.append (".value / values.");
                    result.append (index);
                    result.append (".count;\n");
                    }
                else
                    {
                    // SUM is only rewritten outside Null mode; in Zero mode a group without
                    // numbers reports 0.
                    if ((selectField.function.equals ("SUM")) && (this.queryOptions.emptyResultMode != EmptyResultMode.Null))
                        {
                        if (this.queryOptions.emptyResultMode == EmptyResultMode.Zero)
                            defaultValue = "0";
                    
                        result.append ("\n");
                        result.append ("    if (values.");
                        result.append (index);
                        result.append (" == null)\n");
                        result.append ("        values.");
                        result.append (index);
                        result.append (" = ");
                        result.append (defaultValue);
                        result.append (";\n");
                        }
                    }
                }
            }

        // Copy the values into newValues under their output names, creating the paths of dotted names.
        result.append ("\n");
        result.append ("    newValues = ");
        // With * selected, the whole document from the first value is the base and the other
        // fields are added onto it; otherwise output starts empty.
        if (starFieldName == null)
            result.append ("{}");
        else
            {
            result.append ("values.");
            result.append (starFieldName);
            }
        result.append (";\n");

        for (int i = 0; i < selectFieldCount; i ++)
            {
            selectField = (SelectField) this.selectFields.get (i);

            index = "f" + i;
            
            // The * entry itself is skipped because it already is the base.
            if ((starFieldName == null) || (! index.equals (starFieldName)))
                {
                fieldName = (selectField.alias == null) ? selectField.fieldName : selectField.alias;

                result.append ("\n");
                
                // Plain fields are copied only when defined, so a missing field stays absent;
                // aggregate fields below are always copied, null included.
                if (selectField.function == null)
                    {
                    result.append ("    tempValue = values.");
                    result.append (index);
                    result.append (";\n");
                    result.append ("    if (typeof(tempValue) != 'undefined')\n");

                    if (fieldName.indexOf ('.') == -1)
                        {
                        result.append ("        newValues.");
                        result.append (fieldName);
                        result.append (" = values.");
                        result.append (index);
                        result.append (";\n");
                        }
                    else
                        {
                        result.append ("    {\n");
                        result.append ("        mongoSQLGlobal.ensurePathExists (newValues, '");
                        result.append (fieldName);
                        result.append ("');\n");
                        result.append ("        newValues.");
                        result.append (fieldName);
                        result.append (" = values.");
                        result.append (index);
                        result.append (";\n");
                        result.append ("    }\n");
                        }
                    }
                else
                    {
                    // Dotted output names need their parent objects first: for total.pay the
                    // helper creates newValues.total before total.pay is assigned.
                    if (fieldName.indexOf ('.') != -1)
                        {
                        result.append ("    mongoSQLGlobal.ensurePathExists (newValues, '");
                        result.append (fieldName);
                        result.append ("');\n");
                        }
    
                    result.append ("    newValues.");
                    result.append (fieldName);
                    result.append (" = values.");
                    result.append (index);
                    result.append (";\n");
                    }
                }
            }
        result.append ("\n");
        result.append ("    return (newValues);\n");

        // Create the end of the finalize function.
        result.append ("}\n");
        
        return (result.toString ());
        }
        
    /**
     * Delegates to cursor, which must be assigned before the first call.
     */
    public final boolean hasNext ()
        {
        return (this.cursor.hasNext ());
        }
        
    /**
     * Returns the next document as JSON text, or null once the cursor is exhausted. Plain queries
     * are projected onto SELECT names, aggregation framework results have their $addToSet arrays
     * unwrapped, and map-reduce results are read from their value field with helper fields
     * removed.
     */
    public final String next ()
        {
        DBObject object, document;
        BasicDBList values;
        String json;
        
        object = null;
        values = null;
        
        json = null;
        
        if (this.hasNext ())
            {
            document = (DBObject) this.cursor.next ();
            if (! this.isAggregate)
                {
                // Without renames or functions the driver's document is returned as is.
                if (! this.needsProjection)
                    object = document;
                else
                    {
                    // With * and aliases the document is kept whole and each aliased value is also
                    // written under its alias, so SELECT *, a.b AS c adds c beside the original
                    // a.b.
                    if (this.selectsAllFields)
                        {
                        object = document;
                        
                        for (final SelectField selectField: (List<SelectField>) this.selectFields)
                            {
                            if (selectField.alias != null)
                                {
                                boolean valueFound;
                                Object value = null;
                                
                                try
                                    {
                                    // getNestedValue throws when a path is absent, which skips the
                                    // field; a stored null is still copied.
                                    value = getNestedValue (document, selectField.fieldName);
                                    valueFound = true;
                                    }
                                catch (final Exception exception)
                                    {
                                    valueFound = false;
                                    }

                                if (valueFound)
                                    putNestedValue (object, selectField.alias, value);
                                }
                            }
                        }
                    else
                        {
                        // Otherwise only selected fields appear, under output names, with dotted
                        // names built as nested objects; a field missing from the document is left
                        // out.
                        object = new BasicDBObject ();
                        for (final SelectField selectField: (List<SelectField>) this.selectFields)
                            {
                            boolean valueFound;
                            Object value = null;
                            
                            try
                                {
                                value = getNestedValue (document, selectField.fieldName);
                                valueFound = true;
                                }
                            catch (final Exception exception)
                                {
                                valueFound = false;
                                }

                            if (valueFound)
                                putNestedValue (object, (selectField.alias == null) ? selectField.fieldName : selectField.alias, value);
                            }
                        }
                    }
                }
            else
                {
                switch (this.queryOptions.executionMode)
                    {
                    case AggregationFramework:
                        {
                        object = document;
                        
                        // Non-aggregate fields were grouped with $addToSet, so take the first array element,
                        // or drop the field when the array is empty.
                        for (final SelectField selectField: (List<SelectField>) this.selectFields)
                            {
                            // Only plain fields were grouped with $addToSet; aggregate outputs are
                            // already scalars.
                            if (selectField.function == null)
                                {
                                String fieldName = (selectField.alias == null) ? selectField.fieldName : selectField.alias;

                                try
                                    {
                                    values = (BasicDBList) getNestedValue (object, fieldName);
                                    }
                                catch (final Exception exception)
                                    {
                                    // A temporary field was dropped by the final $project stage.
                                    continue;
                                    }

                                // An empty array means no document in the group had the field, so
                                // it is removed along with any parents left empty; otherwise the
                                // first element stands for the group.
                                if (values.size () == 0)
                                    removeNestedField (object, fieldName, true);
                                else
                                    putNestedValue (object, fieldName, values.get (0));
                                }
                            }
                        break;
                        }
                
                    case MapReduce:
                        {
                        // MongoDB map-reduce stores each result as _id plus value, and value holds
                        // the finalize output.
                        object = (DBObject) document.get ("value");
    
                        // Remove all the temporary fields.
                        final List removeThese = new ArrayList ();
                        // Keys are gathered first and removed in a separate pass, so the key set
                        // is not changed while it is being iterated.
                        for (final String key: object.keySet ())
                            {
                            if (TextUtil.startsWith (key, "____tmp____"))
                                removeThese.add (key);
                            }

                        for (final String key: (List<String>) removeThese)
                            removeNestedField (object, key, true);
                        
                        break;
                        }
                    
                    default:
                        break;
                    }
                }

            // Parse the JSON text and write it out again with the codec.
            json = JsonCodec.toJson (JsonCodec.parseJson (object.toString ()));
            }
        
        // null when no document was available.
        return (json);
        }
    
    /**
     * Reads a dotted path such as a.b.c through nested DBObjects, throwing an Exception with no
     * message when any segment is missing or a parent is not a DBObject; a present field whose
     * value is null returns null, letting callers tell absent from null.
     */
    private static Object getNestedValue (DBObject object, String path)
        throws Exception
        {
        int index;
        String subPath;
        Object value;
        
        while ((index = path.indexOf ('.')) != -1)
            {
            subPath = path.substring (0, index);
            path = path.substring (index + 1);
            
            if (object.containsField (subPath) == false)
                throw new Exception ();
            
            value = object.get (subPath);
            if (! (value instanceof DBObject))
                throw new Exception ();
            
            object = (DBObject) value;
            }

        if (object.containsField (path) == false)
            throw new Exception ();
        
        return (object.get (path));
        }
    
    /**
     * Writes value at a dotted path, creating missing parents as BasicDBObject and replacing a
     * parent that is not a DBObject; putting a.b = 5 into {a: 3} gives {a: {b: 5}}.
     */
    private static void putNestedValue (DBObject object, String path, final Object value)
        {
        int index;
        String subPath;
        Object subObject;
        
        while ((index = path.indexOf ('.')) != -1)
            {
            subPath = path.substring (0, index);
            path = path.substring (index + 1);

            subObject = null;
            
            if (object.containsField (subPath))
                {
                subObject = object.get (subPath);
                if (! (subObject instanceof DBObject))
                    subObject = null;
                }

            if (subObject == null)
                {
                subObject= new BasicDBObject ();
                object.put (subPath, subObject);
                }

            object = (DBObject) subObject;
            }

        object.put (path, value);
        }
    
    /**
     * Removes a dotted path if present, ignoring missing segments; with autoremove a parent left
     * with no keys is removed as well, so removing a.b from {a: {b: 1}} yields {} rather than {a:
     * {}}.
     */
    private static void removeNestedField (final DBObject object, final String path, final boolean autoremove)
        {
        int index;
        String subPath;
        String restOfPath;
        Object subObject;
        
        if ((index = path.indexOf ('.')) == -1)
            {
            if (object.containsField (path))
                object.removeField (path);
            }
        else
            {
            subPath = path.substring (0, index);
            restOfPath = path.substring (index + 1);
            
            if (object.containsField (subPath))
                {
                subObject = object.get (subPath);
                if (subObject instanceof DBObject)
                    removeNestedField ((DBObject) subObject, restOfPath, autoremove);
                }

            // Checked after the recursive call so emptiness reflects the removal; each level
            // applies it on the way back, so empty parents are removed all the way up.
            if (autoremove && (object.get (subPath) instanceof DBObject) && (((DBObject) object.get (subPath)).keySet ().isEmpty ()))
                object.removeField (subPath);
            }
        }
    }
