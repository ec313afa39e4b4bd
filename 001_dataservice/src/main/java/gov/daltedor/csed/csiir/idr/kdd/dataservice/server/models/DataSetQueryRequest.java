/*
 * Carries a search request (an id, a record limit, the fields to return and a score flag) together
 * with a tree of query nodes that is rendered into a field-qualified query string. Callers build
 * the tree with QueryNode's static factories. toQueryString then walks it recursively, and each
 * node checks its values against a map from search field name to Java type name. For transport,
 * getQueue flattens the tree into a prefix-ordered queue of strings and setQueue rebuilds it, so
 * both walks must visit the same tokens in the same order.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.exceptions.KDDDataServiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * With JAXB's default access, bound properties come from public getter/setter pairs. The query
 * field has a setter but no getter, so the tree is carried by the getQueue/setQueue pair rather
 * than by the field.
 */
@XmlRootElement
public final class DataSetQueryRequest {
	
	/**
	 * Base of the query tree. Each subclass supplies its type tag, its rendering into query text
	 * and the tokens it writes after the tag. The static factories below check their arguments for
	 * null before building a node; the queue constructors rebuild nodes from tokens without those
	 * checks.
	 */
	public static abstract class QueryNode {
		// Represents a binary operator
		protected static enum BinaryOperator {
			/**
			 * These names are both the encoded tokens and the words placed in the rendered query.
			 * Renaming a constant changes the query text, and valueOf would then reject queues
			 * holding the old name.
			 */
			AND, OR;
		}		
		
		// Represents a node type
		protected static enum QueryNodeType {
			/**
			 * The tag is written before each node's own tokens, and decodeFromQueue picks the
			 * subclass from it with valueOf.
			 */
			UNARY_OPERATOR, BINARY_OPERATOR, KEYWORD, DATE, RANGE;
		}
				
		// Represents a unary operator
		protected static enum UnaryOperator {
			/**
			 * NOT is both the encoded token and the text placed before the child in the rendered
			 * query.
			 */
			NOT;
		}
		
		/**
		 * Both children are required. The result renders as "(left AND right)", and either child
		 * may itself be any node type.
		 */
		public static QueryNode createAndNode(QueryNode leftChild, QueryNode rightChild) throws KDDDataServiceException {
			if(leftChild == null || rightChild == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}
			return new BinaryQueryNode(leftChild, BinaryOperator.AND, rightChild);
		}		
		
		/**
		 * Same null rule as createAndNode. The result renders as "(left OR right)".
		 */
		public static QueryNode createOrNode(QueryNode leftChild, QueryNode rightChild) throws KDDDataServiceException {
			if(leftChild == null || rightChild == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}
			return new BinaryQueryNode(leftChild, BinaryOperator.OR, rightChild);
		}
		
		/**
		 * Only a keyword, date or range leaf can be negated. Wrapping an AND, OR or another NOT
		 * throws, so a negated group such as NOT(a AND b) has to be built as (NOT a OR NOT b).
		 */
		public static QueryNode createNotNode(QueryNode child) throws KDDDataServiceException {
			if(child == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}
			if(child.getNodeType() != QueryNodeType.KEYWORD && child.getNodeType() != QueryNodeType.DATE && child.getNodeType() != QueryNodeType.RANGE) {
				throw new KDDDataServiceException("Unary Operators must have a Keyword, Date, or Range clause");
			}			
			return new UnaryQueryNode(UnaryOperator.NOT, child);
		}		
		
		/**
		 * Only the keyword is checked, so an empty string passes here. With no field, the keyword
		 * is tried at render time against every search field whose type it fits.
		 */
		public static QueryNode createKeywordNode(String keyword) throws KDDDataServiceException {
			if(keyword == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}			
			return new KeywordQueryNode(keyword);
		}		

		/**
		 * The field is not checked against the search fields here. An unknown name fails only when
		 * toQueryString runs.
		 */
		public static QueryNode createKeywordNode(String field, String keyword) throws KDDDataServiceException {
			if(field == null || keyword == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}			
			return new KeywordQueryNode(field, keyword);
		}

		/**
		 * Only the year is required. A null month, day, hour or minute means that part is
		 * unspecified. Formats and ranges are checked in toQueryString, so a bad value such as
		 * month "13" is accepted here and fails only when rendered.
		 */
		public static QueryNode createDateNode(String year, String month, String day, String hour, String minute) throws KDDDataServiceException {
			if(year == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}			
			return new DateQueryNode(year, month, day, hour, minute);
		}

		/**
		 * Same rules as the unfielded form, plus a required field name that must map to a Date
		 * type at render time.
		 */
		public static QueryNode createDateNode(String field, String year, String month, String day, String hour, String minute) throws KDDDataServiceException {
			if(field == null || year == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}			
			return new DateQueryNode(field, year, month, day, hour, minute);
		}

		/**
		 * Both bounds are required, but nothing checks here that they parse or that start is not
		 * after end. At render time the range is applied to each numeric or date field where both
		 * bounds parse.
		 */
		public static QueryNode createRangeNode(String startValue, String endValue) throws KDDDataServiceException {
			if(startValue == null || endValue == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}			
			return new RangeQueryNode(startValue, endValue);
		}

		/**
		 * The field must be numeric or Date-typed in the search-field map when rendered. Otherwise
		 * toQueryString throws.
		 */
		public static QueryNode createRangeNode(String field, String startValue, String endValue) throws KDDDataServiceException {
			if(field == null || startValue == null || endValue == null) {
				throw new KDDDataServiceException("QueryNode cannot have a null clause");
			}			
			return new RangeQueryNode(field, startValue, endValue);
		}

		protected abstract QueryNodeType getNodeType();

		/**
		 * searchFields maps a field name to a type name string such as "java.lang.Integer" or
		 * "java.util.List<java.lang.String>". Each node compares that text exactly, so any other
		 * spelling or type is treated as unsupported.
		 */
		protected abstract String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException;
		
		/**
		 * Writes only the tokens after the type tag. It must stay the exact mirror of the same
		 * class's queue constructor, token for token.
		 */
		protected abstract void encodeToQueue(Queue<String> queue);
		
		/**
		 * Writes the tree in prefix order: the tag, then the node's tokens, with children
		 * recursing through this method. For example, AND(keyword "fox", NOT(range "1" to "5"))
		 * becomes BINARY_OPERATOR, AND, KEYWORD, null, fox, UNARY_OPERATOR, NOT, RANGE, null, 1,
		 * 5, where null stands for the unset field.
		 */
		protected static void encodeAsQueue(QueryNode query, Queue<String> queue) {
			if(query.getNodeType() == QueryNodeType.UNARY_OPERATOR) {
				queue.add(query.getNodeType().toString());
				query.encodeToQueue(queue);
			} else if(query.getNodeType() == QueryNodeType.BINARY_OPERATOR) {
				queue.add(query.getNodeType().toString());
				query.encodeToQueue(queue);				
			} else if(query.getNodeType() == QueryNodeType.KEYWORD) {
				queue.add(query.getNodeType().toString());
				query.encodeToQueue(queue);
			} else if(query.getNodeType() == QueryNodeType.DATE) {
				queue.add(query.getNodeType().toString());
				query.encodeToQueue(queue);
			} else if(query.getNodeType() == QueryNodeType.RANGE) {
				queue.add(query.getNodeType().toString());
				query.encodeToQueue(queue);
			} else {
				System.err.println("Error!");
			}
		}
		
		/**
		 * Consumes exactly one subtree and leaves any later tokens in the queue, which lets the
		 * binary node read its right child next. An empty queue yields null. An unknown tag makes
		 * valueOf throw IllegalArgumentException, and a queue that runs out mid-node makes remove
		 * throw NoSuchElementException.
		 */
		protected static QueryNode decodeFromQueue(Queue<String> queue) {
			QueryNode node = null;
			
			if(!queue.isEmpty()) {
				// The tag is removed here, so each queue constructor starts at its own first
				// token.
				QueryNodeType type = QueryNodeType.valueOf(queue.remove());
				
				if(type == QueryNodeType.UNARY_OPERATOR) {
					node = new UnaryQueryNode(queue);
				} else if(type == QueryNodeType.BINARY_OPERATOR) {
					node = new BinaryQueryNode(queue);
				} else if(type == QueryNodeType.KEYWORD) {
					node = new KeywordQueryNode(queue);
				} else if(type == QueryNodeType.DATE) {
					node = new DateQueryNode(queue);
				} else if(type == QueryNodeType.RANGE) {
					node = new RangeQueryNode(queue);
				} else {
					System.err.println("Error!");
				}								
			}
			return node;
		}
	}

	// Represents a Node with a binary operator
	protected static final class BinaryQueryNode extends QueryNode {
	
		private QueryNode leftChild;
		private BinaryQueryNode.BinaryOperator operator;
		private QueryNode rightChild;

		/**
		 * Reads the operator, then the left subtree, then the right subtree, in the order
		 * encodeToQueue wrote them.
		 */
		protected BinaryQueryNode(Queue<String> queue) {
			operator = BinaryQueryNode.BinaryOperator.valueOf(queue.remove());
			leftChild = QueryNode.decodeFromQueue(queue);
			rightChild = QueryNode.decodeFromQueue(queue);
		}

		protected BinaryQueryNode(QueryNode leftChild, BinaryQueryNode.BinaryOperator operator, QueryNode rightChild) {
			this.operator = operator;
			this.leftChild = leftChild;
			this.rightChild = rightChild;
		}		
		
		protected QueryNodeType getNodeType() {
			return QueryNodeType.BINARY_OPERATOR;
		}

		/**
		 * Each binary node adds its own parentheses, so nesting keeps its grouping. For example,
		 * OR(title fox, AND(count 5, NOT flag true)) renders as "(title:fox OR (count:5 AND NOT
		 * flag:true))".
		 */
		protected String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException {
			return new StringBuilder("(").append(leftChild.toQueryString(searchFields)).
											   append(" ").
											   append(operator.toString()).append(" ").
											   append(rightChild.toQueryString(searchFields)).
										append(")").toString();
		}
		
		/**
		 * The operator comes first, then each child is encoded with its own type tag.
		 */
		protected void encodeToQueue(Queue<String> queue) {				
			queue.add(operator.toString());
			QueryNode.encodeAsQueue(leftChild, queue);
			QueryNode.encodeAsQueue(rightChild, queue);
		}				
	}
	
	// Represents a Node with a unary operator
	protected static final class UnaryQueryNode extends QueryNode {
	
		private UnaryOperator operator;
		private QueryNode child;

		/**
		 * Reads the operator token, then exactly one child subtree.
		 */
		protected UnaryQueryNode(Queue<String> queue) {
			operator = QueryNode.UnaryOperator.valueOf(queue.remove());
			child = QueryNode.decodeFromQueue(queue);
		}
		
		protected UnaryQueryNode(UnaryOperator operator, QueryNode child) {
			this.operator = operator;
			this.child = child;
		}
		
		protected QueryNodeType getNodeType() {
			return QueryNodeType.UNARY_OPERATOR;
		}

		/**
		 * No parentheses are added around the child. An unfielded keyword child already brings its
		 * own, giving for example "NOT (title:fox OR body:fox)".
		 */
		protected String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException {
			return new StringBuilder(operator.toString()).append(" ").
														  append(child.toQueryString(searchFields)).toString();
		}
		
		/**
		 * Mirrors the queue constructor: the operator first, then the tagged child.
		 */
		protected void encodeToQueue(Queue<String> queue) {
			queue.add(operator.toString());
			QueryNode.encodeAsQueue(child, queue);
		}		
	}
	
	// Represents a query for one or more keywords. Field can be null
	protected static final class KeywordQueryNode extends QueryNode {
		
		/**
		 * A null field means the keyword is matched against every search field whose type accepts
		 * it.
		 */
		private String field;
		private String keyword;

		/**
		 * Reads the field and then the keyword. LinkedList holds null elements, so a null field
		 * written by encodeToQueue comes back as null.
		 */
		protected KeywordQueryNode(Queue<String> queue) {
			field = queue.remove();
			keyword = queue.remove();
		}		
		
		protected KeywordQueryNode(String keyword) {
			this(null, keyword);
		}		

		protected KeywordQueryNode(String field, String keyword) {
			this.field = field;
			this.keyword = keyword;
		}		

		protected QueryNodeType getNodeType() {
			return QueryNodeType.KEYWORD;
		}		
		
		/**
		 * With no field, builds an OR group over every field the keyword fits and skips fields it
		 * does not fit. With a field, the keyword must fit that field's type or an exception is
		 * thrown. Numbers are re-printed from their parsed value rather than copied as typed.
		 */
		protected String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException {
			StringBuilder sb = new StringBuilder();
			if(field == null) {
				// The group starts as "(". A length above 1 later means at least one clause is
				// already in, so " OR " is needed before the next one.
				StringBuilder clauseBuilder = new StringBuilder();
				clauseBuilder.append("(");
				for(String schemaField : searchFields.keySet()) {
					String fieldType = searchFields.get(schemaField);
					// A keyword that does not parse as an int just skips this field. Parsed values
					// are re-printed, so "007" becomes count:7.
					if(fieldType.equals("java.lang.Integer") || fieldType.equals("java.util.List<java.lang.Integer>")) {
						if(keyword != null) {
							try {
								Integer i = Integer.parseInt(keyword);
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append(i);								
							} catch(NumberFormatException ex) {
								
							}
						}						
					} else if(fieldType.equals("java.lang.Long") || fieldType.equals("java.util.List<java.lang.Long>")) {
						if(keyword != null) {
							try {
								Long l = Long.parseLong(keyword);
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append(l);								
							} catch(NumberFormatException ex) {
								
							}													
						}						
					} else if(fieldType.equals("java.lang.Float") || fieldType.equals("java.util.List<java.lang.Float>")) {
						if(keyword != null) {
							try {
								// The parsed value is printed by Float's toString, so a keyword
								// "1" renders as weight:1.0.
								Float f = Float.parseFloat(keyword);
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append(f);								
							} catch(NumberFormatException ex) {
								
							}						
						}						
					} else if(fieldType.equals("java.lang.Double") || fieldType.equals("java.util.List<java.lang.Double>")) {
						if(keyword != null) {
							try {
								Double d = Double.parseDouble(keyword);
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append(d);								
							} catch(NumberFormatException ex) {
								
							}						
						}						
					} else if(fieldType.equals("java.lang.String") || fieldType.equals("java.util.List<java.lang.String>")) {
						if(keyword != null) {
							
							// A keyword containing a space or hyphen is sent as a quoted phrase,
							// for example "blue-fox" becomes title:"blue-fox". Other keywords are
							// escaped term by term, including whitespace such as tabs.
							if(keyword.contains(" ") || keyword.contains("-")) {
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append("\""+escapePhrase(keyword)+"\"");
							} else {
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append(escapeTerm(keyword));
							}
						}						
					} else if(fieldType.equals("java.lang.Boolean") || fieldType.equals("java.util.List<java.lang.Boolean>")) {
						if(keyword != null) {
							// Only "true" or "false", in any case, match a Boolean field, and they
							// are rendered in lower case. Any other word skips the field.
							if(keyword.equalsIgnoreCase("false")) {
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append("false");								
							} else if(keyword.equalsIgnoreCase("true")){
								if(clauseBuilder.length() > 1) {
									clauseBuilder.append(" OR ");
								}								
								clauseBuilder.append(schemaField+":");
								clauseBuilder.append("true");
							}
						}
					} 
				}
				clauseBuilder.append(")");
				// A bare "()" has length 2, so this test fails exactly when no field accepted the
				// keyword. For example, "abc" with only Integer fields throws here.
				if(clauseBuilder.length() > 2) {
					sb.append(clauseBuilder.toString());
				} else {
					throw new KDDDataServiceException("keyword '"+keyword+"' is an invalid query term");
				}
			} else {
				// An unknown field name throws. So does a known field whose type is not one of the
				// keyword types, such as java.util.Date.
				if(searchFields.containsKey(field)) {
					// The prefix is appended before the type checks, but every failure below
					// throws, so a partial string is never returned.
					sb.append(field+":");
					String fieldType = searchFields.get(field);
					if(fieldType.equals("java.lang.Integer") || fieldType.equals("java.util.List<java.lang.Integer>")) {
						if(keyword != null) {
							try {
								Integer i = Integer.parseInt(keyword);
								sb.append(i);								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("keyword '"+keyword+"' is the wrong type or format");
							}							
						}
					} else if(fieldType.equals("java.lang.Long") || fieldType.equals("java.util.List<java.lang.Long>")) {
						if(keyword != null) {
							try {
								Long l = Long.parseLong(keyword);
								sb.append(l);								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("keyword '"+keyword+"' is the wrong type or format");
							}							
						}
					} else if(fieldType.equals("java.lang.Float") || fieldType.equals("java.util.List<java.lang.Float>")) {
						if(keyword != null) {
							try {
								Float f = Float.parseFloat(keyword);
								sb.append(f);								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("keyword '"+keyword+"' is the wrong type or format");
							}														
						}
					} else if(fieldType.equals("java.lang.Double") || fieldType.equals("java.util.List<java.lang.Double>")) {
						if(keyword != null) {
							try {
								Double d = Double.parseDouble(keyword);
								sb.append(d);								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("keyword '"+keyword+"' is the wrong type or format");
							}							
						}
					} else if(fieldType.equals("java.lang.String") || fieldType.equals("java.util.List<java.lang.String>")) {
						if(keyword != null) {
							if(keyword.contains(" ") || keyword.contains("-")) {
								sb.append("\""+escapePhrase(keyword)+"\"");
							} else {
								sb.append(escapeTerm(keyword));
							}
						}
					} else if(fieldType.equals("java.lang.Boolean") || fieldType.equals("java.util.List<java.lang.Boolean>")) {
						if(keyword != null) {
							if(keyword.equalsIgnoreCase("false")) {
								sb.append("false");								
							} else if(keyword.equalsIgnoreCase("true")){
								sb.append("true");								
							} else {
								throw new KDDDataServiceException("keyword '"+keyword+"' is the wrong type or format");
							}							
						}						
					} else {
						throw new KDDDataServiceException("field '"+field+"' is the wrong type for a keyword query");
					}
				} else {
					throw new KDDDataServiceException("field '"+field+"' not found");
				}
			}
			
			return sb.toString();
		}
		
		protected void encodeToQueue(Queue<String> queue) {
			queue.add(field);
			queue.add(keyword);
		}

		/**
		 * Puts a backslash before each character in the special set and before any whitespace. For
		 * example, "a+b" becomes a\+b and "x&&y" becomes x\&\&y.
		 */
		private static String escapeTerm(String value) {
			StringBuilder sb = new StringBuilder();
			for(char c : value.toCharArray()) {
				if("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
					sb.append('\\');
				}
				sb.append(c);
			}
			return sb.toString();
		}

		/**
		 * Inside the quotes, only backslash and double quote are escaped and every other character
		 * passes through. For example, say "hi" becomes say \"hi\".
		 */
		private static String escapePhrase(String value) {
			StringBuilder sb = new StringBuilder();
			for(char c : value.toCharArray()) {
				if(c == '\\' || c == '"') {
					sb.append('\\');
				}
				sb.append(c);
			}
			return sb.toString();
		}				
	}
	
	// Represents a query for a date. Field can be null
	protected static final class DateQueryNode extends QueryNode {
	
		private String field;
		private String year;
		private String month;
		private String day;
		private String hour;
		private String minute;
		
		/**
		 * Reads six tokens in the order field, year, month, day, hour, minute, matching
		 * encodeToQueue.
		 */
		protected DateQueryNode(Queue<String> queue) {
			field = queue.remove();
			year = queue.remove();
			month = queue.remove();
			day = queue.remove();
			hour = queue.remove();
			minute = queue.remove();			
		}		
		
		
		protected DateQueryNode(String year, String month, String day, String hour, String minute) {
			this(null, year, month, day, hour, minute);
		}		

		protected DateQueryNode(String field, String year, String month, String day, String hour, String minute) {
			this.field = field;
			
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
		}		
		
		protected QueryNodeType getNodeType() {
			return QueryNodeType.DATE;
		}
		
		/**
		 * Validates each part, sets a calendar to the start of the given moment, and then turns it
		 * into a range whose width is set by the first unspecified part: a year, month, day, hour
		 * or minute.
		 */
		protected String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException {
			String month = this.month, day = this.day, hour = this.hour, minute = this.minute;
			Calendar calendar = Calendar.getInstance();
			
			// Fallbacks used when a part is absent: January, day 1, 00:00. A missing part
			// therefore places the calendar at the start of the enclosing unit.
			int y = 1900, m = 1, d = 1, h = 0, n = 0;
			
			// parse the year
			if(year != null) {
				// Four or more characters are required before parsing. The value must then lie
				// between 1900 and the current year, so "99" fails the length test and "1899"
				// fails the range test.
				if(year.length() >= 4) {
					try {
						y = Integer.parseInt(year);
					} catch(NumberFormatException ex) {
						throw new KDDDataServiceException("year '"+year+"' is the wrong format");
					}
					
					// check the year
					int currentYear = Calendar.getInstance().get(Calendar.YEAR);										
					if(y >= 1900) {
						if(y > currentYear) {
							throw new KDDDataServiceException("year '"+year+"' is invalid");
						}
					} else {
						throw new KDDDataServiceException("year '"+year+"' is invalid");
					}
					
					
					// parse the month
					if(month != null) {
						
						// A letters-only month is matched by its English three-letter prefix,
						// case-sensitively. "March" and "Mar" both give 3, "mar" is invalid, and
						// "Mar3" is not letters-only, so it goes to parseInt and fails as the
						// wrong format.
						if(month.matches("[a-zA-Z]+")) {
							if(month.startsWith("Jan")) {
								// Calendar month constants count from 0, so adding 1 stores a
								// 1-based month in m. The 1 is subtracted again when the calendar
								// is set.
								m = Calendar.JANUARY + 1;
							} else if(month.startsWith("Feb")) {
								m = Calendar.FEBRUARY + 1;
							} else if(month.startsWith("Mar")) {
								m = Calendar.MARCH + 1;
							} else if(month.startsWith("Apr")) {
								m = Calendar.APRIL + 1;
							} else if(month.startsWith("May")) {
								m = Calendar.MAY + 1;
							} else if(month.startsWith("Jun")) {
								m = Calendar.JUNE + 1;
							} else if(month.startsWith("Jul")) {
								m = Calendar.JULY + 1;
							} else if(month.startsWith("Aug")) {
								m = Calendar.AUGUST + 1;
							} else if(month.startsWith("Sep")) {
								m = Calendar.SEPTEMBER + 1;
							} else if(month.startsWith("Oct")) {
								m = Calendar.OCTOBER + 1;
							} else if(month.startsWith("Nov")) {
								m = Calendar.NOVEMBER + 1;
							} else if(month.startsWith("Dec")) {
								m = Calendar.DECEMBER + 1;
							} else {
								throw new KDDDataServiceException("month '" +month+"' is invalid");
							}
						} else {
							try {
								m = Integer.parseInt(month);
								// Numeric month 0 is taken as January and 1 to 12 are kept. 13 or
								// a negative number throws. That exception is not a
								// NumberFormatException, so it passes out of the catch below
								// unchanged.
								if(m == 0) {
									m = Calendar.JANUARY + 1;
								} else if(m > Calendar.DECEMBER + 1 || m < 0) {
									throw new KDDDataServiceException("month '" +month+"' is invalid");
								}
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("month '"+month+"' is the wrong format");
							}							
						}
					} else {
						// A "*" in a missing part marks it as unspecified. The parts are local
						// copies, so the node's own fields keep what was given. The range selection
						// below tests the parts in order (month, day, hour, minute) and stops at
						// the first "*".
						month = "*";
					}
					
					if(day != null) {
						try {
							d = Integer.parseInt(day);							
						} catch(NumberFormatException ex) {
							throw new KDDDataServiceException("day '"+day+"' is the wrong format");
						}
						
						// Day 0 is taken as 1. Values 1 to 31 are accepted for any month.
						if(d == 0) {
							d = 1;
						} else if(d < 0 || d > 31) {
							throw new KDDDataServiceException("day '" +day+"' is invalid");
						}
													
					} else {
						day = "*";
					}
					
					if(hour != null) {
							try {
								h = Integer.parseInt(hour);
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("hour '"+hour+"' is the wrong format");
							}
							
							// Hours are on a 24-hour clock, 0 to 23.
							if(h < 0 || h > 23) {
								throw new KDDDataServiceException("hour '" +hour+"' is invalid");
							}
					} else {
						hour = "*";
					}
					
					if(minute != null) {
						try {
							n = Integer.parseInt(minute);
						} catch(NumberFormatException ex) {
							throw new KDDDataServiceException("minute '"+minute+"' is the wrong format");
						}						
						
						// Minutes must be 0 to 59.
						if(n < 0 || n > 59) {
							throw new KDDDataServiceException("minute '" +minute+"' is invalid");
						}						
					} else {
						minute = "*";
					}
				} else {
					// Reached for year strings shorter than four characters.
					throw new KDDDataServiceException("year '"+year+"' must be a four digit year");
				}					
			} else {
				// The factories reject a null year, so this catches nodes rebuilt from a queue or
				// built through a constructor.
				throw new KDDDataServiceException("year cannot be null");
			}				
			
			// The month goes back to 0-based here. Seconds are set to 0, and milliseconds keep the
			// current time's value, but the formatter prints no fraction.
			calendar.set(y, m-1, d, h, n, 0);
			
			StringBuilder sb = new StringBuilder();
			
			// With no field, every Date-typed search field gets the same range, joined by OR. If
			// none exists, the empty "()" check below throws.
			if(field == null) {
				StringBuilder clauseBuilder = new StringBuilder();
				clauseBuilder.append("(");
				for(String schemaField : searchFields.keySet()) {
					String fieldType = searchFields.get(schemaField);
					if(fieldType.equals("java.util.Date") || fieldType.equals("java.util.List<java.util.Date>")) {
						
						if(clauseBuilder.length() > 1) {
							clauseBuilder.append(" OR ");
						}
						
						// Both bounds hold the same timestamp, followed by a unit suffix. The end
						// suffix adds one unit and subtracts one second. For example, year 2012
						// and month 3 with no day give [2012-03-01T00:00:00Z/MONTH TO
						// 2012-03-01T00:00:00Z/MONTH+1MONTH-1SECOND].
						if(month.equalsIgnoreCase("*")) {
							clauseBuilder.append(schemaField+":[" + ISO8601FORMAT.format(calendar.getTime()) + "/YEAR TO " + ISO8601FORMAT.format(calendar.getTime())+"/YEAR+1YEAR-1SECOND]");
						} else if(day.equalsIgnoreCase("*")) {							
							clauseBuilder.append(schemaField+":[" + ISO8601FORMAT.format(calendar.getTime()) + "/MONTH TO " + ISO8601FORMAT.format(calendar.getTime())+"/MONTH+1MONTH-1SECOND]");
						} else if(hour.equalsIgnoreCase("*")) {
							clauseBuilder.append(schemaField+":[" + ISO8601FORMAT.format(calendar.getTime()) + "/DAY TO " + ISO8601FORMAT.format(calendar.getTime())+"/DAY+1DAY-1SECOND]");
						} else if(minute.equalsIgnoreCase("*")) {
							clauseBuilder.append(schemaField+":[" + ISO8601FORMAT.format(calendar.getTime()) + "/HOUR TO " + ISO8601FORMAT.format(calendar.getTime())+"/HOUR+1HOUR-1SECOND]");
						} else {
							clauseBuilder.append(schemaField+":[" + ISO8601FORMAT.format(calendar.getTime()) + "/MINUTE TO " + ISO8601FORMAT.format(calendar.getTime())+"/MINUTE+1MINUTE-1SECOND]");
						}						
					}
				}
				clauseBuilder.append(")");
				if(clauseBuilder.length() > 2) {
					sb.append(clauseBuilder.toString());
				} else {
					throw new KDDDataServiceException("no date fields to search");
				}
			} else {
				// A named field must exist and be Date-typed. Otherwise an exception is thrown
				// before any text is returned.
				if(searchFields.containsKey(field)) {
					sb.append(field+":");
						String fieldType = searchFields.get(field);
						if(fieldType.equals("java.util.Date") || fieldType.equals("java.util.List<java.util.Date>")) {
							if(month.equalsIgnoreCase("*")) {
								sb.append("["+ISO8601FORMAT.format(calendar.getTime()) + "/YEAR TO " + ISO8601FORMAT.format(calendar.getTime())+"/YEAR+1YEAR-1SECOND]");
							} else if(day.equalsIgnoreCase("*")) {
								sb.append("["+ISO8601FORMAT.format(calendar.getTime()) + "/MONTH TO " + ISO8601FORMAT.format(calendar.getTime())+"/MONTH+1MONTH-1SECOND]");
							} else if(hour.equalsIgnoreCase("*")) {
								sb.append("["+ISO8601FORMAT.format(calendar.getTime()) + "/DAY TO " + ISO8601FORMAT.format(calendar.getTime())+"/DAY+1DAY-1SECOND]");
							} else if(minute.equalsIgnoreCase("*")) {
								sb.append("["+ISO8601FORMAT.format(calendar.getTime()) + "/HOUR TO " + ISO8601FORMAT.format(calendar.getTime())+"/HOUR+1HOUR-1SECOND]");
							} else {
								sb.append("["+ISO8601FORMAT.format(calendar.getTime()) + "/MINUTE TO " + ISO8601FORMAT.format(calendar.getTime())+"/MINUTE+1MINUTE-1SECOND]");
							}							
						} else {
							throw new KDDDataServiceException("field '"+field+"' is the wrong field type");
						}					
				} else {
					throw new KDDDataServiceException("field '"+field+"' not found");
				}
			}						
			
			return sb.toString();
		}
		
		/**
		 * Null parts are written as null tokens, so after decoding an unspecified part is again
		 * null and becomes "*" at render time.
		 */
		protected void encodeToQueue(Queue<String> queue) {
			queue.add(field);
			queue.add(year);
			queue.add(month);
			queue.add(day);
			queue.add(hour);
			queue.add(minute);
		}								
	}
	
	// Represents a range query
	protected static final class RangeQueryNode extends QueryNode {
	
		private String field;
		private String startValue;
		private String endValue;
		
		/**
		 * Reads three tokens, field then start then end, mirroring encodeToQueue.
		 */
		protected RangeQueryNode(Queue<String> queue) {
			field = queue.remove();
			startValue = queue.remove();
			endValue = queue.remove();			
		}		
		
		
		protected RangeQueryNode(String startValue, String endValue) {
			this(null, startValue, endValue);
		}		

		protected RangeQueryNode(String field, String startValue, String endValue) {
			this.field = field;
			this.startValue = startValue;
			this.endValue = endValue;
		}		
		
		protected QueryNodeType getNodeType() {
			return QueryNodeType.RANGE;
		}
		
		/**
		 * Handles numeric and Date fields only. String and Boolean fields are never matched by an
		 * unfielded range and are rejected for a named field.
		 */
		protected String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException {
			StringBuilder sb = new StringBuilder();
			
			if(field == null) {
				StringBuilder clauseBuilder = new StringBuilder();
				clauseBuilder.append("(");
				
				for(String schemaField : searchFields.keySet()) {
					// Each field's text is built separately, so when a parse fails and continue
					// skips the field, any partial "name:[" already written is dropped with it.
					StringBuilder aRange = new StringBuilder();
					
					String fieldType = searchFields.get(schemaField);
					// Both bounds must parse for the field to be included. For example, "5" to
					// "10" over count (Integer) and weight (Double) gives (count:[5 TO 10] OR
					// weight:[5.0 TO 10.0]).
					if(fieldType.equals("java.lang.Integer") || fieldType.equals("java.util.List<java.lang.Integer>")) {
						if(startValue != null && endValue != null) {
							try {
								Integer i = Integer.parseInt(startValue);
								aRange.append(schemaField+":[");
								aRange.append(i + " TO ");
							} catch(NumberFormatException ex) {
								// continue skips only this field. The query fails only if no field
								// at all produced a range.
								continue;
							}
							try {
								Integer i = Integer.parseInt(endValue);
								aRange.append(i + "]");								
							} catch(NumberFormatException ex) {
								continue;
							}
							if(clauseBuilder.length() > 1) {
								clauseBuilder.append(" OR ");
							}								
							clauseBuilder.append(aRange.toString());
						}						
					} else if(fieldType.equals("java.lang.Long") || fieldType.equals("java.util.List<java.lang.Long>")) {
						if(startValue != null && endValue != null) {
							try {
								Long l = Long.parseLong(startValue);
								aRange.append(schemaField+":[");
								aRange.append(l + " TO ");
							} catch(NumberFormatException ex) {
								continue;
							}
							try {
								Long l = Long.parseLong(endValue);
								aRange.append(l+ "]");								
							} catch(NumberFormatException ex) {
								continue;
							}
							if(clauseBuilder.length() > 1) {
								clauseBuilder.append(" OR ");
							}								
							clauseBuilder.append(aRange.toString());
						}
					} else if(fieldType.equals("java.lang.Float") || fieldType.equals("java.util.List<java.lang.Float>")) {
						if(startValue != null && endValue != null) {
							try {
								Float f = Float.parseFloat(startValue);
								aRange.append(schemaField+":[");
								aRange.append(f + " TO ");
							} catch(NumberFormatException ex) {
								continue;
							}
							try {
								Float f = Float.parseFloat(endValue);
								aRange.append(f + "]");								
							} catch(NumberFormatException ex) {
								continue;
							}
							if(clauseBuilder.length() > 1) {
								clauseBuilder.append(" OR ");
							}								
							clauseBuilder.append(aRange.toString());
						}						
					} else if(fieldType.equals("java.lang.Double") || fieldType.equals("java.util.List<java.lang.Double>")) {
						if(startValue != null && endValue != null) {
							try {
								Double d = Double.parseDouble(startValue);
								aRange.append(schemaField+":[");
								aRange.append(d + " TO ");
							} catch(NumberFormatException ex) {
								continue;
							}
							try {
								Double d = Double.parseDouble(endValue);
								aRange.append(d + "]");								
							} catch(NumberFormatException ex) {
								continue;
							}
							
							if(clauseBuilder.length() > 1) {
								clauseBuilder.append(" OR ");
							}								
							clauseBuilder.append(aRange.toString());
						}						
					} else if(fieldType.equals("java.util.Date") || fieldType.equals("java.util.List<java.util.Date>")) {
						if(startValue != null && endValue != null) {
							
							try {
								// Both bounds go through the shared formatter and are printed back
								// in its fixed pattern, so a value like 2012-3-1T0:0:0Z comes out
								// as 2012-03-01T00:00:00Z.
								Date d = ISO8601FORMAT.parse(startValue);
								aRange.append(schemaField+":[");
								aRange.append(ISO8601FORMAT.format(d.getTime())+" TO ");
							} catch(ParseException ex) {
								continue;
							}
							try {
								Date d = ISO8601FORMAT.parse(endValue);
								aRange.append(ISO8601FORMAT.format(d.getTime())+ "]");								
							} catch(ParseException ex) {
								continue;
							}
							
							if(clauseBuilder.length() > 1) {
								clauseBuilder.append(" OR ");
							}								
							clauseBuilder.append(aRange.toString());
						}						
					} 					
				}
				clauseBuilder.append(")");
				// As in the keyword node, a bare "()" means no numeric or date field accepted both
				// bounds, and that case throws.
				if(clauseBuilder.length() > 2) {
					sb.append(clauseBuilder.toString());
				} else {
					throw new KDDDataServiceException("range '"+startValue+"' TO '"+endValue+"' is an invalid range query");
				}
			} else {
				if(searchFields.containsKey(field)) {
					// The prefix is written before the type checks. Every failing path throws, so
					// a half-built range is never returned.
					sb.append(field+":[");
					String fieldType = searchFields.get(field);
					if(fieldType.equals("java.lang.Integer") || fieldType.equals("java.util.List<java.lang.Integer>")) {
						if(startValue != null && endValue != null) { 
							try {
								Integer i = Integer.parseInt(startValue);
								sb.append(i + " TO ");
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("first range value '"+startValue+"' is the wrong type or format");
							}
							try {
								Integer i = Integer.parseInt(endValue);
								sb.append(i + "]");								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("second range value '"+endValue+"' is the wrong type or format");
							}
						} else {
							// The factories reject null bounds, so this covers nodes rebuilt from
							// a queue or built through a constructor.
							throw new KDDDataServiceException("at least one range value is null");
						}						
					} else if(fieldType.equals("java.lang.Long") || fieldType.equals("java.util.List<java.lang.Long>")) {
						if(startValue != null && endValue != null) {
							try {
								Long l = Long.parseLong(startValue);
								sb.append(l + " TO ");
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("first range value '"+startValue+"' is the wrong type or format");
							}
							try {
								Long l = Long.parseLong(endValue);
								sb.append(l + "]");								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("second range value '"+endValue+"' is the wrong type or format");
							}
						} else {
							throw new KDDDataServiceException("at least one range value is null");
						}
					} else if(fieldType.equals("java.lang.Float") || fieldType.equals("java.util.List<java.lang.Float>")) {
						if(startValue != null && endValue != null) {
							try {
								Float f = Float.parseFloat(startValue);
								sb.append(f + " TO ");
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("first range value '"+startValue+"' is the wrong type or format");
							}
							try {
								Float f = Float.parseFloat(endValue);
								sb.append(f + "]");								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("second range value '"+endValue+"' is the wrong type or format");
							}
						} else {
							throw new KDDDataServiceException("at least one range value is null");
						}						
					} else if(fieldType.equals("java.lang.Double") || fieldType.equals("java.util.List<java.lang.Double>")) {
						if(startValue != null && endValue != null) {
							try {
								Double d = Double.parseDouble(startValue);
								sb.append(d + " TO ");
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("first range value '"+startValue+"' is the wrong type or format");
							}
							try {
								Double d = Double.parseDouble(endValue);
								sb.append(d + "]");								
							} catch(NumberFormatException ex) {
								throw new KDDDataServiceException("second range value '"+endValue+"' is the wrong type or format");
							}						
						} else {
							throw new KDDDataServiceException("at least one range value is null");
						}						
					} else if(fieldType.equals("java.util.Date") || fieldType.equals("java.util.List<java.util.Date>")) {
						if(startValue != null && endValue != null) {
							try {
								Date d = ISO8601FORMAT.parse(startValue);
								sb.append(ISO8601FORMAT.format(d.getTime()) + " TO ");
							} catch(ParseException ex) {
								throw new KDDDataServiceException("first range value '"+startValue+"' is the wrong type or format");
							}
							try {
								Date d = ISO8601FORMAT.parse(endValue);
								sb.append(ISO8601FORMAT.format(d.getTime()) + "]");								
							} catch(ParseException ex) {
								throw new KDDDataServiceException("second range value '"+endValue+"' is the wrong type or format");
							}						
						} else {
							throw new KDDDataServiceException("at least one range value is null");
						}						
					} else {
						// String, Boolean and any other type names fall here for a named field.
						throw new KDDDataServiceException("field '"+field+"' is the wrong type for a range query");						
					}										
				} else {
					throw new KDDDataServiceException("field '"+field+"' not found");
				}
			}									

			return sb.toString();
		}		
		
		/**
		 * Writes the field, start and end in the order the queue constructor reads them. A null
		 * field is kept as a null token.
		 */
		protected void encodeToQueue(Queue<String> queue) {
			queue.add(field);
			queue.add(startValue);
			queue.add(endValue);
		}		
	}	
	
	/**
	 * The literal 'Z' is only text in the pattern. Parsing and formatting use this formatter's own
	 * time zone. It is not thread-safe, so it is used only under its own lock, which toQueryString
	 * takes.
	 */
	private static final SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		
	/**
	 * Each constructed request gets a fresh random UUID. setQueryId replaces it, for example when
	 * a binder restores a stored id.
	 */
	private String queryId;
	private long maxRecords = 0;
	/**
	 * The list is stored and returned by reference, with no copy made in either direction.
	 */
	private List<String> returnFields;
	/**
	 * Defaults to true. It is left out of equals, hashCode and toString.
	 */
	private boolean returnScore;
	
	/**
	 * Java serialization skips this field, and the binders see no getter for it, so the tree is
	 * carried by the queue property.
	 */
	private transient QueryNode query;
	
	/**
	 * The no-argument form is what JAXB and Jackson use. It starts with no tree until setQuery or
	 * setQueue supplies one.
	 */
	public DataSetQueryRequest() {
		this(null);
	}
	
	public DataSetQueryRequest(QueryNode query) {
		this.queryId = UUID.randomUUID().toString();
		this.returnFields = new ArrayList<String>();		
		this.returnScore = true;
		this.query = query;
	}

	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	
	/**
	 * Jackson does not bind this setter, so JSON input can set the tree only through setQueue.
	 */
	@JsonIgnore
	public void setQuery(QueryNode query) {
		this.query = query;
	}	
	
	/**
	 * Builds the flat prefix token form of the query tree, for serialized forms; with no query it
	 * is empty. setQueue rebuilds the tree from it.
	 */
	public Queue<String> getQueue() {
		// A LinkedList is used because it accepts the null tokens that nodes write for an unset
		// field.
		Queue<String> queue = new LinkedList<String>();
		if (query != null) QueryNode.encodeAsQueue(query, queue);
		
		return queue;
	}
	
	/**
	 * An empty queue sets the query to null. Tokens left after the first complete tree are
	 * ignored.
	 */
	public void setQueue(Queue<String> queue) {
		this.query = QueryNode.decodeFromQueue(queue);							
	}
	
	/**
	 * The whole tree walk runs under the formatter's lock, so renderings on different threads run
	 * one after another. A request with no query throws NullPointerException here.
	 */
	public String toQueryString(Map<String, String> searchFields) throws KDDDataServiceException {		
		synchronized (ISO8601FORMAT) {
			return query.toQueryString(searchFields);
		}
	}

	public long getMaxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(long maxRecords) {
		this.maxRecords = maxRecords;
	}
	
	/**
	 * Duplicates are appended as-is. setReturnFields(null) would make this throw.
	 */
	public void addReturnField(String field) {
		this.returnFields.add(field);
	}
	
	/**
	 * Removes only the first equal entry and does nothing if the field is absent.
	 */
	public void removeReturnField(String field) {
		this.returnFields.remove(field);
	}
	
	/**
	 * Returns the live list, so changes by the caller change this request.
	 */
	public List<String> getReturnFields() {
		return returnFields;
	}	
	
	public void setReturnFields(List<String> returnFields) {
		this.returnFields = returnFields;
	}
	
	public void setReturnScore(boolean getScore) {
		this.returnScore = getScore;
	}
	
	public boolean getReturnScore() {
		return returnScore;
	}	

	/**
	 * Combines returnFields, maxRecords, queryId and query, matching the fields equals compares.
	 * The node classes do not override hashCode, so the query contributes its identity hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((returnFields == null) ? 0 : returnFields.hashCode());
		result = prime * result + (int) (maxRecords ^ (maxRecords >>> 32));
		result = prime * result + ((queryId == null) ? 0 : queryId.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		return result;
	}

	/**
	 * Query nodes use Object's equals, so two requests are equal only if they share the same tree
	 * instance. Decoding one queue into two requests gives unequal trees.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes rather than using instanceof; the class is final, so the two
		// tests agree.
		if (getClass() != obj.getClass())
			return false;
		DataSetQueryRequest other = (DataSetQueryRequest) obj;
		if (returnFields == null) {
			if (other.returnFields != null)
				return false;
		} else if (!returnFields.equals(other.returnFields))
			return false;
		if (maxRecords != other.maxRecords)
			return false;
		if (queryId == null) {
			if (other.queryId != null)
				return false;
		} else if (!queryId.equals(other.queryId))
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		return true;
	}

	/**
	 * The query is printed with Object's default class-and-hash text, and returnScore is not
	 * shown.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DataSetQueryRequest [query=");
		builder.append(query);
		builder.append(", queryId=");
		builder.append(queryId);
		builder.append(", maxRecords=");
		builder.append(maxRecords);
		builder.append(", fields=");
		builder.append(returnFields);
		builder.append("]");
		return builder.toString();
	}	
}
