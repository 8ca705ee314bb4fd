/*
 * Parses the binary GSL reply that GSLClient receives as a String. The constructor re-encodes the
 * reply as UTF-8 and checks the command byte. It then checks that enough bytes are present for the
 * fields the leading bytes announce, and only then fills the return code, org flag and target DCN.
 * Byte 1 is the return code; only on success does byte 2 give the org flag, and only for flag 2 do
 * byte 3 and the bytes after it give the DCN. Every rejected reply becomes
 * RMBIllegalAccessException.
 */
package cn.renberia.rmb.gsl;

import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.exception.RMBIllegalAccessException;

import java.io.UnsupportedEncodingException;

public class GSLResponse {
    
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(GSLResponse.class) ;
    
    /**
     * Return codes read from byte 1; GSLClient turns 1 and 2 into distinct access errors.
     */
    public static final int RET_SUCCESS = 0;
    public static final int RET_NOT_EXIST_SEVICE = 1;
    public static final int RET_SERVICE_NOT_AVALIABLE = 2;
    
    /**
     * Org flags read from byte 2: 0 and 1 keep the caller's DCN, and 2 means GSL's DCN follows in
     * the reply.
     */
    public static final int ORG_FALG_APP_INPUT = 0;
    public static final int ORG_FALG_GNS_INPUT = 1;
    public static final int ORG_FALG_GSL_INPUT = 2;
    
    /**
     * Left at 0 for a failed reply, which equals ORG_FALG_APP_INPUT; targetDCN stays null unless
     * the flag is 2.
     */
    private int retCode;
    private int orgFlag;
    private String inputDCN;
    private String targetDCN;
    private byte[] gslResponseContent;
    
    public GSLResponse(String gslRes,String inputDCN) throws RMBIllegalAccessException {
        // Rejecting empty input first guarantees that byte 0 exists for the command check.
        if(gslRes == null || "".equals(gslRes)) {
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.GSL_NOT_AVAILABLE,"got empty response from GSL service.");
        }
        
        try {
            this.gslResponseContent = gslRes.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Should not got the UnsupportedEncodingException");
            throw new RMBIllegalAccessException(e);
        }
        
        // Compares the signed byte with the unboxed command value.
        if(this.gslResponseContent[0] != GSLClient.GSL_COMMAND_GET_TARGET_DCN) {
            LOGGER.error("Invalid response from gsl,content:"+gslRes);
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.GSL_NOT_AVAILABLE,"invalid response from GSL service.");
        }
        
        this.inputDCN = inputDCN;
        
        if(!hasCompleteLayout()) {
            LOGGER.error("Invalid response from gsl,content:"+gslRes);
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.GSL_NOT_AVAILABLE,"invalid response from GSL service.");
        }
        
        try {
            setProperties();
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Should not got the UnsupportedEncodingException");
            throw new RMBIllegalAccessException(e);
        }
    }

    /**
     * Checks only as far as the fields present require. For example, 1,1 is complete (error code,
     * nothing more), 1,0,0 is complete, and 1,0,2 is not, because the length byte is missing.
     */
    private boolean hasCompleteLayout() {
        if(gslResponseContent.length < 2) {
            return false;
        }
        if(gslResponseContent[1] != RET_SUCCESS) {
            return true;
        }
        if(gslResponseContent.length < 3) {
            return false;
        }
        if(gslResponseContent[2] != ORG_FALG_GSL_INPUT) {
            return true;
        }
        if(gslResponseContent.length < 4) {
            return false;
        }
        // Bytes are signed, so a length byte above 127 reads as negative and fails. For example,
        // 1,0,2,3,'D','0' declares 3 bytes but has only 2 left, so it is rejected.
        int len = gslResponseContent[3];
        return len >= 0 && len <= gslResponseContent.length - 4;
    }

    private void setProperties() throws UnsupportedEncodingException {
        this.retCode = gslResponseContent[1];
        if(this.retCode == RET_SUCCESS) {
            this.orgFlag = gslResponseContent[2];
            if(this.orgFlag == ORG_FALG_GSL_INPUT) {
                // byte 3 holds the DCN length, followed by the DCN bytes
                int len = gslResponseContent[3];
                // Bytes after the DCN are ignored. For example, 1,0,2,3,'D','0','1','X' gives the
                // DCN "D01".
                byte[] dcn = new byte[len];
                for(int i = 0 ; i < len ; i++) {
                    dcn[i] = gslResponseContent[4+i];
                }
                
                // A zero length gives an empty DCN, which GSLClient's checkNullDCN later rejects.
                this.targetDCN = new String(dcn,"UTF-8");
            }
            
        }
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getInputDCN() {
        return inputDCN;
    }

    public void setInputDCN(String inputDCN) {
        this.inputDCN = inputDCN;
    }

    public String getTargetDCN() {
        return targetDCN;
    }

    public void setTargetDCN(String targetDCN) {
        this.targetDCN = targetDCN;
    }

    public int getOrgFlag() {
        return orgFlag;
    }

    public void setOrgFlag(int orgFlag) {
        this.orgFlag = orgFlag;
    }

    @Override
    public String toString() {
        return "GSLResponse [retCode=" + retCode + ", orgFlag=" + orgFlag + ", inputDCN=" + inputDCN + ", targetDCN="
                + targetDCN + ", gslResponseContent=" + gslResponseContent + "]";
    }
    
}
