/*
 * Envelope type built on ApiResponse<Object>. Its constructors turn different kinds of results
 * into code, status, message and data, plus paging fields when given a PageInfo. NON_NULL
 * inclusion leaves unset fields out of the JSON.
 */
package tech.solrovik.foundation.nbms.web.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.github.pagehelper.PageInfo;

import java.util.LinkedHashMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpringResponse extends ApiResponse<Object>
{
    public SpringResponse() { }

    public SpringResponse(Integer code, Integer status, String message, Object data) {
        super(code, status, message, data);
    }

    public SpringResponse(Integer code, Integer status, String message, Integer subcode, String submessage, Object data) {
        super(code, status, message, subcode, submessage, data);
    }

    /**
     * Only the page's items become data; the totals and page flags are copied into separate
     * fields.
     */
    public SpringResponse(PageInfo data) {
        super(200, 200, "SUCCESS", data.getList());
        this.setTotal(data.getTotal());
        this.setPageNum(data.getPageNum());
        this.setPageSize(data.getPageSize());
        this.setFirstPage(data.isIsFirstPage());
        this.setLastPage(data.isIsLastPage());
        this.setHasPreviousPage(data.isHasPreviousPage());
        this.setHasNextPage(data.isHasNextPage());
    }

    /**
     * Example: {"status": 404, "message": "Not Found"} gives code and status 404 and message Not
     * Found, with the whole map as data. A status of "404" as a String fails the cast and gives
     * 400, and so does a null status, which fails on unboxing.
     */
    public SpringResponse(LinkedHashMap<String, Object> data) {
        super(200, 200, "SUCCESS", data);
        if(data.containsKey("message") && (data.get("message") != null)){
            this.setMessage(data.get("message").toString());
        }
        if(data.containsKey("status")){
            Object st = data.get("status");
            try{
                int sta = (int) st;
                this.setCode(sta);
                this.setStatus(sta);
            }catch (ClassCastException | NullPointerException | IllegalArgumentException e){
                this.setCode(400);
                this.setStatus(400);
            }
        }
    }

    /**
     * The exception's code fills both code and status, and its extra becomes data.
     */
    public SpringResponse(ApiException data) {
        super(data.getCode(), data.getCode(), data.getMessage(), data.getSubcode(), data.getSubmessage(), data.getExtra());
    }

    /**
     * Any exception becomes 400 with its message and no data; a RuntimeException argument selects
     * the overload below, which gives the same result.
     */
    public SpringResponse(Exception data) {
        super(400, 400, data.getMessage(), null);
    }

    public SpringResponse(RuntimeException data) {
        super(400, 400, data.getMessage(), null);
    }
}
