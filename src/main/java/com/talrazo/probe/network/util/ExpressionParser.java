/*
 * Checks and evaluates arithmetic expressions whose operands are numbers or SNMP OIDs under
 * .1.3.6.1. A constructor first runs a state-machine validation over the tokens. If that passes,
 * it converts the infix text to a space-separated postfix string with the shunting-yard method and
 * records each OID as a key in oidList with an empty value. setOidMap is the way to supply values
 * for those OIDs before evaluatePostfix runs. evaluatePostfix resolves OIDs from the map, applies
 * the operators on a stack and records any failure in exceptionStr, which getExceptionMessage
 * turns into a user message.
 */
package com.talrazo.probe.network.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/***
 *  Class to provide basic expression parsing and evaluation interface.
 *  Provides methods to parse and evaluate infix expressions.
 *  Supports binary and unary operators.
 *  Supports operands(OID) which are valid operand values and can be fetched by SnmpDataFetcher based on credential.
 *  Operators supported are: +, -, *, /, %, ^, (, ).
 */
public class ExpressionParser 
{
    /**
     * Includes "~", the unary-minus token that infixToPostfix writes into the postfix, so
     * isOperator also recognises it during evaluation.
     */
    public static final Set<String> OPERATORS = new HashSet<>(List.of("+", "-", "*", "/", "%", "(" , ")" , "^", "~"));
    public final static String OID_REGEX = "^\\.1\\.3\\.6\\.1(?:\\.(?:0|[1-9]\\d*))*$";
    public final static String LOGPREFIX = "[ExpressionParser] ";
    
    String expression;
    String postfixExpression;
    SnmpDataFetcher dataFetcher;

    boolean isValidExpression;
    /**
     * Maps each OID found during conversion to its value; infixToPostfix fills it with empty
     * strings and checkIsValidOperand reads it during evaluation.
     */
    HashMap<String,String> oidList = new HashMap<>();

    /**
     * Holds the toString of the exception caught by the latest evaluatePostfix call; empty means
     * that call caught none.
     */
    public String exceptionStr = "";

    public boolean isValidExpression()
    {
        return isValidExpression;
    }

    public HashMap<String,String> getOidList()
    {
        return oidList;
    }

    public String getExceptionStr()
    {
        return exceptionStr;
    }

    /**
     * Replaces the whole map rather than merging, so the new map must hold every OID the postfix
     * references, or that operand resolves to an empty string and evaluation fails.
     */
    public void setOidMap(HashMap<String,String> newData)
    {
        oidList = newData;
    }

    
    /***
     * Constructor to initialize ExpressionParser with expression only.
     * Used when operands are directly provided in the expression.
     * @param expression
     */
    public ExpressionParser(String expression) {
        this.expression = expression;
        isValidExpression = validateInfixExpression();
        // Conversion runs only for a valid expression, and it populates oidList as a side effect.
        if (isValidExpression) {
            infixToPostfix();
        }
    }

    /***
     * Constructor to initialize ExpressionParser with OIDs and credential name.
     * initializes dataFetcher for fetching snmp data.
     * @param ipAddress
     * @param credName
     * @param expression
     */
    public ExpressionParser(String ipAddress,String credName,String expression) {
        this.expression = expression;
        isValidExpression = validateInfixExpression();
        if (isValidExpression) {
            infixToPostfix();
            // The fetcher is built only for a valid expression, from the credential object
            // registered under credName, so dataFetcher stays null when validation fails.
            dataFetcher = new SnmpDataFetcher(NetworkAsmModuleConfig.getCredentialsObjectMap().get(credName), ipAddress);
        }
    }

    /***
     *  Validates the infix expression based on defined rules.
     *  If valid, enables evaluation by converting to postfix.
     *  Rules include:
     *  1. Expression should not be empty.
     *  2. Expression should not start or end with an operator except for unary operators.
     *  3. Expression should not have consecutive operators except for unary operators.
     *  4. Expression should not have consecutive operands.
     *  5. Parentheses should be properly matched and nested.
     *  6. Operands should be valid (either OID or numeric).
     * @return true if the expression is valid, false otherwise
     */
    public boolean validateInfixExpression()
    {
        // Counts open parentheses not yet closed; it must be zero at the end.
        int paranCount = 0;
        // State of the last significant token: ' ' none yet, 'v' operand, 'o' operator, 'u' unary
        // minus, 'l' "(" and 'r' ")". Each token is accepted or rejected according to the state it
        // follows.
        char tokenState = ' ';
        // Returning delimiters as tokens makes each operator and parenthesis its own token; spaces
        // come back too and are skipped below. An empty expression makes the first nextToken
        // throw, and the catch turns that into false.
        StringTokenizer tokenizer = new StringTokenizer(expression, " +-*/()%^", true);
        try 
        {
            do {
                String token = tokenizer.nextToken();
                if (token.trim().isEmpty())
                    continue;

                if (!isOperator(token)) 
                {
                    if (tokenState == 'v')
                    {
                        return false; // 2 consecutive operands
                    }

                    tokenState = 'v';

                    // An operand must parse as a double or match OID_REGEX; any other text, such
                    // as a name, rejects the whole expression.
                    if (!isValidOid(token) && !isNumeric(token))
                        return false; // invalid operand
                }
                else 
                {
                    if(token.equals("("))
                    {
                        if (tokenState == 'v' || tokenState == 'r') //invalid state
                        {
                            return false;
                        }
                        paranCount++;
                        tokenState = 'l';
                    }
                    else if(token.equals(")"))
                    {
                        if (tokenState == 'o' ||tokenState == 'l' || tokenState == 'u' || paranCount == 0)
                        {
                            return false;   // nothing inside parenthesis || after operator or unary operator || extra closing parenthesis
                        }
                        paranCount--;
                        tokenState = 'r';
                    }
                    else if(isUnaryOperator(token) && (tokenState == 'o' || tokenState == 'l'))
                    {
                        tokenState = 'u';
                    }
                    else 
                    {
                        if (tokenState == 'o' ||tokenState == 'l' || tokenState == 'u') //invalid state for binary operator
                        {
                            return false;
                        }
                        else if (tokenState == 'r' || tokenState == 'v' || isUnaryOperator(token))
                        {
                            tokenState = 'o'; //operator state
                        }
                        else
                        {
                            return false;
                        } 
                    }
                }
            } while (tokenizer.hasMoreTokens());   

            // "(1+2" ends with paranCount 1 and "1+" ends in state 'o', so both are rejected.
            if((paranCount != 0)||tokenState == 'o' ||tokenState == 'l' || tokenState == 'u')
            {
                return false; // parenthesis mismatch || ending with operator, missing operand
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            log("Exception in validateInfixExpression: expression [" + expression + "] " + e.getMessage());
        }
        return false;
    }

    /***
     * Converts infix expression to postfix expression using Shunting yard algorithm.
     * Stores operands (OIDs) in oidList for data fetching.
     * Result is stored in postfixExpression variable.
     */
    public void infixToPostfix() {
        if (expression.isEmpty()) 
        {
            postfixExpression = "";
            return;
        }

        StringBuilder postfix = new StringBuilder();
        // Uses the same delimiters as validation, so the tokens match those already checked.
        StringTokenizer tokenizer = new StringTokenizer(expression, " +-*/()%^", true);

        Stack<String> operatorStack = new Stack<>();
        // Last significant token after the unary rewrite; it decides whether the next '-' is
        // unary.
        String previous = null;

        try {
            do {
                String token = tokenizer.nextToken();
                if (token.trim().isEmpty())
                            continue;
                // A '-' at the start or after an operator or '(' is unary minus, written "~" in the postfix
                token = token.equals("-") && (previous == null || (isOperator(previous) && !previous.equals(")"))) ? "~" : token;
                previous = token;
                if (!isOperator(token)) 
                {
                    postfix.append(token).append(" ");

                    // Only OIDs are recorded, with an empty value until setOidMap supplies one; a
                    // repeated OID keeps one entry.
                    if(token.matches(OID_REGEX))
                    {
                        oidList.put(token, "");
                    }
                }            
                else 
                {
                    if (operatorStack.isEmpty())
                    {
                        operatorStack.push(token);
                    }
                    else if (token.equals("("))
                    {
                        operatorStack.push(token);
                    }
                    else if (token.equals(")")) {
                        // Pops operators into the output down to the matching "(", which is then
                        // discarded, so matched parentheses are not written to the postfix.
                        while (!operatorStack.isEmpty() && !operatorStack.peek().equals("(")) 
                        {
                            postfix.append(operatorStack.pop()).append(" ");
                        }
                        if (!operatorStack.isEmpty() && operatorStack.peek().equals("(")) 
                        {
                            operatorStack.pop(); // Pop '('
                        }
                    }
                    else {
                        // '^' is right-associative, so an equal-precedence '^' is not popped
                        while (!operatorStack.isEmpty() && getPrecedence(token) <= getPrecedence(operatorStack.peek()) && (getPrecedence(token) > getPrecedence(operatorStack.peek()) || !token.equals("^"))) 
                        {
                            postfix.append(operatorStack.pop()).append(" ");
                        }
                        operatorStack.push(token);
                    }
                }

            } while (tokenizer.hasMoreTokens());
            
            // Flushes the remaining operators, top of the stack first.
            while (!operatorStack.isEmpty()) 
            {
                postfix.append(operatorStack.pop()).append(" ");
            }
        } 
        catch (Exception e) 
        {
            log("Exception in infixToPostfix: expression [" + expression + "] " + e.getMessage());
        }
        // Trims the trailing space left by the last append.
        postfixExpression = postfix.toString().trim();
    }

    /***
     * Evaluates the postfix expression using a stack.
     * @return Evaluated result as a string.
     */
    public String evaluatePostfix() {
        // Cleared first so a failure from an earlier call is not reported for this one.
        exceptionStr = "";
        Stack<String> variableStack = new Stack<>();
        if(postfixExpression.isEmpty()) return "";

        StringTokenizer tokenizer = new StringTokenizer(postfixExpression," ");
        try 
        {
            do {
                String token = tokenizer.nextToken();
                if (token.trim().isEmpty())
                    continue;

                if (!isOperator(token)) 
                {
                    // Numbers are pushed as written and OIDs as their value from oidList, so an
                    // unset value arrives as "" and fails only when an operator parses it.
                    variableStack.push(checkIsValidOperand(token));
                }
                else 
                {
                    if (isBinaryOperator(token)) 
                    {
                        // Pop order matters: the top is the right operand, so "8 2 /" computes
                        // 8/2. Too few operands throws EmptyStackException, which the outer catch
                        // records.
                        String operand2 = variableStack.pop();
                        String operand1 = variableStack.pop();
                        double result = doBinaryOperation(token, operand1, operand2);
                        // Results are pushed in Double.toString form, such as "4.0", whereas a
                        // lone operand such as "5" comes back exactly as written.
                        variableStack.push(result + "");
                    } 
                    else if (token.equals("~")) 
                    {
                        String operand = variableStack.pop();
                        double result = 0;
                        try 
                        {
                            result = -1 * Double.parseDouble(operand);
                        }
                        catch (Exception e) 
                        {
                            log("Invalid operand for unary operator: " + operand + " provide operand as valid numeric value.");
                            throw new NumberFormatException("Invalid operand for unary operator: " + operand + " provide operand as valid numeric value.");
                        }
                        variableStack.push(result + "");
                    }
                }
            } while (tokenizer.hasMoreTokens());
        } 
        catch (Exception e) 
        {
            // The exception's toString starts with its class name, which getExceptionMessage
            // matches on.
            exceptionStr = e.toString();
            log("Exception in evaluatePostfix: postfixExpression [" + postfixExpression + "] " + e.getMessage());
            return "";
        }

        // Exactly one value must remain; more means some operands were never combined.
        if(variableStack.size() == 1)
        {
            return variableStack.pop();
        }
        log("Error in evaluating postfix expression: " + postfixExpression);
        return "";
    }

    public static boolean isOperator(String token) {
        return OPERATORS.contains(token);
    }

    /**
     * Checks numeric text before OID form; an OID missing from the map, or any other text, yields
     * "" instead of throwing.
     */
    public String checkIsValidOperand(String operand) 
    {
        if (isNumeric(operand)) 
        {
            return operand;
        }
        else if (isValidOid(operand)) 
        {
            if (oidList.containsKey(operand)) 
            {
                return oidList.get(operand);
            }
            else 
            {
                log("OID not found in oidList: " + operand);
                return "";
            }
        }
        else 
        {
            log("Invalid operand: " + operand + "provide operands as valid OID or numeric value.");
            return "";
        }
    }

    public double doBinaryOperation(String token, String operand1, String operand2) throws Exception 
    {
        double result = 0;

        double data1,data2;
        try 
        {
            // Both operands are parsed in one try, so one bad operand reports both values in the
            // NumberFormatException.
            data1 = Double.parseDouble(operand1);
            data2 = Double.parseDouble(operand2);
        }
        catch (Exception e) 
        {
            log("Invalid operands: " + operand1 + " and " + operand2 + " provide operands as valid numeric values.");
            throw new NumberFormatException("Invalid operands: " + operand1 + " and " + operand2 + " provide operands as valid numeric values.");
        }

        switch (token) 
        {
            case "+":
                result = data1 + data2;
                break;
            case "-":
                result = data1 - data2;
                break;
            case "*":
                result = data1 * data2;
                break;
            case "/":
                // Rejects an exact zero divisor up front; plain double division would otherwise
                // give Infinity or NaN instead of an error.
                if(data2 == 0) {
                    log("Division by zero error for operands: " + operand1 + " by " + operand2);
                    throw new ArithmeticException("Division by zero error for operands: " + operand1 + " and " + operand2);
                }
                result = data1 / data2;
                break;
            case "%":
                // Throws with the same message text as division, and getExceptionMessage reports
                // both as division by zero.
                if(data2 == 0) {
                    log("Module by zero error for operands: " + operand1 + " by " + operand2);
                    throw new ArithmeticException("Division by zero error for operands: " + operand1 + " and " + operand2);
                }
                result = data1 % data2;
                break;
            case "^":
                result = Math.pow(data1, data2);
                break;
            // An unmatched operator is logged and yields 0; evaluatePostfix calls this only for
            // tokens that pass isBinaryOperator.
            default:
                log("Invalid operator: " + token + " provide valid binary operator(+,-,*,/,%,^).");
                break;
        }

        return result;
    }
    
    /**
     * Ranks + and - as 1, * / % as 2, ^ as 3 and unary ~ as 4. Parentheses and unknown tokens get
     * -1, which keeps "(" below every operator on the stack.
     */
    public static int getPrecedence(String operator) 
    {
        int precedence = -1;
        switch (operator) 
        {
            case "+":
            case "-":
                precedence = 1;
                break;
            case "*":
            case "/":
            case "%":
                precedence = 2;
                break;
            case "^":
                precedence = 3;
                break;
            case "~":
                precedence = 4;
                break;
            default:
                if(!operator.equals("(") && !operator.equals(")"))
                    log("Invalid operator: " + operator + " provide valid binary operator(+,-,*,/,%,^).");
        }
            return precedence;
    }

    public static boolean isValidOid(String oid) 
    {
        return oid.matches(OID_REGEX);
    }

    public static boolean isBinaryOperator(String token) 
    {
        return token.equals("+") || token.equals("-") || token.equals("*") || token.equals("/") || token.equals("%") || token.equals("^");
    }

    public static boolean isUnaryOperator(String token) 
    {
        return token.equals("-");
    }

    /**
     * Relies on Double.parseDouble, so text such as "1e3" or "NaN" also counts as numeric.
     */
    public static boolean isNumeric(String str) 
    {
        try 
        {
            Double.parseDouble(str);
            return true;
        } 
        catch (NumberFormatException e) 
        {
            return false;
        }
    }

	/**
	 * Turns the stored exception text into a user message by matching class names; any other
	 * exception, such as an empty stack, gets the generic message.
	 */
	public String getExceptionMessage() {
        if(exceptionStr.isEmpty())
        {
            return "";
        }
        else if(exceptionStr.contains("NumberFormatException"))
        {
            return "String data cannot be used for binary or unary operation";
        }
        else if(exceptionStr.contains("ArithmeticException"))
        {
            return "Number cannot be divided by zero";
        }
        else
        {
            return "Exception while evaluating expression OID.";
        }
	}

    public static void log(String message) 
    {
        EUMLog.log("NETWORK", LOGPREFIX + message);
    }
}
