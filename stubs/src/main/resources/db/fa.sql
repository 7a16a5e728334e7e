-- Stand-in for the host platform: the finance module's tables on route fa, with the columns the project reads.
-- Vouchers: FBILLSTATUS is A (saved), B (submitted), C (audited) or D (discarded); FISPOST '1' when posted.
CREATE TABLE IF NOT EXISTS T_GL_VOUCHER (
    FID BIGINT NOT NULL PRIMARY KEY,
    FSOURCEBILLID BIGINT,
    FBILLSTATUS VARCHAR(1),
    FISPOST VARCHAR(1) DEFAULT '0'
);

-- Tracker rows link a source bill to the voucher made from it (FVOUCHERID may be empty).
CREATE TABLE IF NOT EXISTS T_AI_DAPTRACKER (
    FID BIGINT AUTO_INCREMENT PRIMARY KEY,
    FSOURCEBILLID BIGINT,
    FVOUCHERID BIGINT
);
