-- Test effect for the photo layers: a fade-in over the effect's duration.
-- frustumM: bottom, top, near, far of pass 1's projection (x follows the surface ratio);
-- with the 720x1280 frame and LookAtM's eye at z = 10.12 the quad fills the frame.
frustumM = { -0.5625, 0.5625, 5.7, 20.0 }
-- LookAtM: eye x, y, z, centre x, y, z, up x, y, z.
LookAtM = { 0.0, 0.0, 10.12, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0 }

-- t: seconds since the effect started; duration: the effect's length in seconds.
function seek(t, duration)
    local a = 1.0
    if duration > 0 then
        a = t / duration
    end
    if a < 0 then a = 0.0 end
    if a > 1 then a = 1.0 end
    return { Alpha = { actionFunction = a } }
end
